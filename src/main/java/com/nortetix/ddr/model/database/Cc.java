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
 * propOrder writes Calculation before DisplayCalculation. Renaming a field without updating
 * propOrder makes the JAXB context fail to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "Cc")
public class Cc
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Both child elements are required by the schema. Without a schema attached to the
    // unmarshaller, a document lacking either one still leaves that field null.
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;
    // UseFoundSet is a required attribute kept as the text Adapter1 yields. The setter stores any
    // string as given and does not check that it is an NCName.
    @XmlAttribute(name = "UseFoundSet", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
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
