/*
 * Binds the Style element as mixed content. Character text and the ParagraphStyle, Data and
 * CharacterStyle children are kept in one ordered list, so their interleaving survives a round
 * trip.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.JAXBElement;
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
@XmlRootElement(name = "Style")
public class Style implements Serializable {

    private static final long serialVersionUID = 1L;

    // Text nodes land as String entries between the element objects. Data has no class of its own
    // and arrives wrapped in a JAXBElement, whose getValue holds the content.
    @XmlElementRefs({ @XmlElementRef(name = "ParagraphStyle", type = ParagraphStyle.class),
            @XmlElementRef(name = "Data", type = JAXBElement.class),
            @XmlElementRef(name = "CharacterStyle", type = CharacterStyle.class) })
    @XmlMixed
    protected List<Object> content;

    public Style() 
    {
    }

    // Creates the list on first use so callers never get null. The list returned is the live
    // field, so adding to it changes what is marshalled.
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }
}
