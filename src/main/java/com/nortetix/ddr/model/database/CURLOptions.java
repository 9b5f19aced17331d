/*
 * Holds the two child calculations of a CURLOptions element, which JAXB fills and writes directly
 * through the fields. The accessors neither copy nor check values, so changes to a returned
 * Calculation show in what is later written.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * The calculation giving the cURL options of an Insert from URL step. Calculation is written before DisplayCalculation; a null child is left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "CURLOptions")
public class CURLOptions implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;
    // DisplayCalculation has no required flag, so it may be absent on read, which leaves this
    // field null.
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;

    public Calculation getCalculation() {
        return calculation;
    }

    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

}
