/*
 * Binds an OpenPassword XML element to a Calculation child and a DisplayCalculation child, emitted
 * in the order listed in propOrder. Because access is by field, JAXB bypasses the getters and
 * setters, which only store and return the references they are given.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * propOrder lists Java field names rather than XML element names, so it must follow any field
 * rename.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "OpenPassword")
public class OpenPassword implements Serializable{
	
    private static final long serialVersionUID = 1L;

	@XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;

	// Required only for schema generation: if the element is absent from the input, this field
	// stays null after unmarshalling.
	@XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;

    /**
     * 
     * @return
     *     possible object is
     *     {@link Calculation }
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation }
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link DisplayCalculation }
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayCalculation }
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

}
