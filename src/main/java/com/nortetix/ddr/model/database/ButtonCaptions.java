package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * With field access and no setter, callers change captions only through the live list that
 * getButtonCaption() returns.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "buttonCaption"
})
@XmlRootElement(name = "ButtonCaptions")
public class ButtonCaptions
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Each ButtonCaption element becomes one entry in document order, and every entry passes
    // through Adapter4 when read or written.
    @XmlElement(name = "ButtonCaption", required = true)
    @XmlJavaTypeAdapter(Adapter4.class)
    protected List<String> buttonCaption;

    /**
     * Gets the value of the buttonCaption property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the Jakarta XML Binding object.
     * This is why there is not a <CODE>set</CODE> method for the buttonCaption property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getButtonCaption().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getButtonCaption() {
        // Created on first access so this getter never returns null, even when no ButtonCaption
        // elements were read.
        if (buttonCaption == null) {
            buttonCaption = new ArrayList<>();
        }
        return this.buttonCaption;
    }

}
