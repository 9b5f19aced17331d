package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Same shape as XMLCalc but bound to the XSLCalc element, with one required Calculation child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation"
})
@XmlRootElement(name = "XSLCalc")
public class XSLCalc implements Serializable {

    private final static long serialVersionUID = 1L;
    // The required flag is a schema marker. Without a schema on the unmarshaller, a missing
    // Calculation leaves this null.
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;

    /**
     * Gets the value of the calculation property.
     * 
     * @return possible object is {@link Calculation }
     */
    public Calculation getCalculation() {
        return this.calculation;
    }

    /**
     * Sets the value of the calculation property.
     * 
     * @param value allowed object is {@link Calculation }
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

}
