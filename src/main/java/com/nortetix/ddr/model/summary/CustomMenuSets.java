package com.nortetix.ddr.model.summary;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Holds only the count attribute of the CustomMenuSets summary element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CustomMenuSets")
public class CustomMenuSets implements Serializable {

    private final static long serialVersionUID = 1L;
    /**
     * BigInteger avoids overflow for large counts. It stays null when the attribute is absent and
     * unvalidated.
     */
    @XmlAttribute(required = true)
    protected BigInteger count;

    /**
     * Gets the value of the count property.
     * 
     * @return possible object is {@link BigInteger }
     */
    public BigInteger getCount() {
        return this.count;
    }

    /**
     * Sets the value of the count property.
     * 
     * @param value allowed object is {@link BigInteger }
     */
    public void setCount(BigInteger value) {
        this.count = value;
    }

}
