package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Binds an xPlatformData element. The element text is the payload and the PlatformType attribute
 * labels it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "xPlatformData")
public class XPlatformData {

    // JAXB maps byte[] as base64Binary, so the element text is base64-decoded on read and
    // base64-encoded on write.
    @XmlValue
    protected byte[] value;
    // On read, leading and trailing whitespace is stripped and inner runs collapse to one space.
    // NCName only shapes a generated schema and is not checked here.
    @XmlAttribute(name = "PlatformType", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String platformType;

    /**
     * Gets the value of the value property.
     * 
     * @return byte[]
     */
    public byte[] getValue() {
        // Returns the stored array itself, so writes to it change this object.
        return this.value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value byte[]
     */
    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * Gets the value of the platformType property.
     * 
     * @return possible object is {@link String}
     */
    public String getPlatformType() {
        return this.platformType;
    }

    /**
     * Sets the value of the platformType property.
     * 
     * @param value allowed object is {@link String}
     */
    public void setPlatformType(String value) {
        this.platformType = value;
    }

}
