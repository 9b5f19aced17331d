package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Calculation and DisplayCalculation are required child elements written in that order, and
 * UseFoundSet is a required attribute. None of this is checked on unmarshal without a schema, so
 * any of them may be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "Bcc")
public class Bcc 
    implements Serializable
{

	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;
    // The XML name starts with a capital U, unlike the lower-case attribute names elsewhere. XML
    // names are case-sensitive, so a document spelling it useFoundSet leaves this field null.
    @XmlAttribute(name = "UseFoundSet", required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String useFoundSet;

    /**
     * Gets the value of the calculation property.
     * 
     * @return
     *     possible object is
     *     {@link Calculation }
     *     
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Sets the value of the calculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation }
     *     
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * Gets the value of the displayCalculation property.
     * 
     * @return
     *     possible object is
     *     {@link DisplayCalculation }
     *     
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * Sets the value of the displayCalculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayCalculation }
     *     
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

    /**
     * Gets the value of the useFoundSet property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUseFoundSet() {
        return useFoundSet;
    }

    /**
     * Sets the value of the useFoundSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUseFoundSet(String value) {
        this.useFoundSet = value;
    }

}
