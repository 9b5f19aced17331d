package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlatformData", propOrder = {
    "platformData"
})
@XmlSeeAlso({
    PrintSettings.class,
    PageFormat.class
})
public class PlatformData implements Serializable{

    private final static long serialVersionUID = 1L;
    // The child element named PlatformData maps to PlatformDataJesse, not to this class.
    @XmlElement(name = "PlatformData", required = true)
    protected PlatformDataJesse platformData;

    /**
     * Gets the value of the platformData property.
     * 
     * @return
     *     possible object is
     *     {@link PlatformDataJesse }
     *     
     */
    public PlatformDataJesse getPlatformData() {
        return platformData;
    }

    /**
     * Sets the value of the platformData property.
     * 
     * @param value
     *     allowed object is
     *     {@link PlatformDataJesse }
     *     
     */
    public void setPlatformData(PlatformDataJesse value) {
        this.platformData = value;
    }

}
