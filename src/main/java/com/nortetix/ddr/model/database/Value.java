package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Both child elements are optional. Either, both or neither may be present, and an absent one
 * stays null. Marshalling writes Calculation before DisplayCalculation, as propOrder fixes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "calculation",
        "displayCalculation"
})
@XmlRootElement(name = "Value")
public class Value implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;


    // JAXB needs this no-argument constructor to create the object while unmarshalling.
    public Value() {
        super();
    }

    /**
     * Gets the value of the calculation property.
     *
     * @return possible object is {@link Calculation }
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Sets the value of the calculation property.
     *
     * @param value allowed object is {@link Calculation }
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * Gets the value of the displayCalculation property.
     *
     * @return possible object is {@link DisplayCalculation }
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * Sets the value of the displayCalculation property.
     *
     * @param value allowed object is {@link DisplayCalculation }
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

}
