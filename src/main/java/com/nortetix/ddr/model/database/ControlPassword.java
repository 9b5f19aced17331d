package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Same Calculation-then-DisplayCalculation layout as Cc, but without the UseFoundSet attribute.
 * propOrder fixes that output order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "ControlPassword")
public class ControlPassword
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Both elements are required by the schema. Without schema validation on the unmarshaller, a
    // missing one leaves its field null, so callers should check before use.
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;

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

}
