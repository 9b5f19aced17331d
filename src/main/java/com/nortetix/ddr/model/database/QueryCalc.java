package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Wraps a single Calculation element. Binding is by field, so JAXB sets calculation directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"calculation"})
@XmlRootElement(name = "QueryCalc")
public class QueryCalc implements Serializable {

    private final static long serialVersionUID = 1L;

    // Required only in the schema. Nothing here checks it, so this is null when Calculation is
    // absent.
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;

    /**
     * Gets the value of the calculation property.
     * 
     * @return
     * possible object is
     * {@link Calculation }
     *     
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Sets the value of the calculation property.
     * 
     * @param value
     * allowed object is
     * {@link Calculation }
     *     
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

}
