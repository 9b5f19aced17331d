/*
 * Holds the optional LocalCSS text and CustomStyles child of a styles element. With no
 * XmlRootElement annotation, it is bound only when nested inside another type, and propOrder
 * writes LocalCSS first.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "localCSS", "customStyles" })
public class Styles implements Serializable {
    private static final long serialVersionUID = 1L;

    // Both children are optional, so either field may be null after unmarshalling, and a null
    // field is left out when marshalling.
    @XmlElement(name = "LocalCSS", required = false)
    protected String localCSS;

    @XmlElement(name = "CustomStyles", required = false)
    protected CustomStyles customStyles;

    public Styles() 
    {
    }

    // Convenience constructor for the CSS-only case; customStyles stays null.
    public Styles(String localCSS)
    {
        this.localCSS = localCSS;
    }

    public String getLocalCSS() 
    {
        return localCSS;
    }

    public void setLocalCSS(String localCSS) 
    {
        this.localCSS = localCSS;
    }

    public CustomStyles getCustomStyles() 
    {
        return customStyles;
    }

    public void setCustomStyles(CustomStyles customStyles) 
    {
        this.customStyles = customStyles;
    }
}
