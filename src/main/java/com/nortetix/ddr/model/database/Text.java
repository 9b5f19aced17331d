/*
 * Binds the Text element as mixed content, keeping text and Calculation or DisplayCalculation
 * children in one ordered list. toString reduces it to the string form of the first entry.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "content" })
@XmlRootElement(name = "Text")
public class Text implements Serializable {
    private static final long serialVersionUID = 1L;
    // Text nodes are stored as String entries between the element objects, in document order.
    @XmlElementRefs({ @XmlElementRef(name = "DisplayCalculation", type = DisplayCalculation.class),
            @XmlElementRef(name = "Calculation", type = Calculation.class) })
    @XmlMixed
    protected List<Object> content;

    public Text() 
    {
    }

    // Creates the list on first use and returns the live field, so additions change the marshalled
    // output.
    public List<Object> getContent() 
    {
        if (content == null) 
        {
            content = new ArrayList();
        }
        return this.content;
    }
    
    // Uses only the first entry and ignores the rest. Content ["Total: ", calc] gives "Total: ". A
    // null list, an empty list or a null first entry gives "". Unlike getContent, it never creates
    // the list.
    @Override
    public String toString()
    {
        if(content != null && !content.isEmpty() && content.get(0) != null)
        {
            return content.get(0).toString();
        }
        return "";
    }
}
