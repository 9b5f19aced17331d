/*
 * Binds the Subject element, which pairs a Calculation with its DisplayCalculation. JAXB fills the
 * two fields directly, and marshalling writes Calculation first, as propOrder fixes.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "calculation", "displayCalculation" })
@XmlRootElement(name = "Subject")
public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;
    // Both children are marked required, but that only describes the schema. Nothing here enforces
    // it, so either getter can return null for an object built in Java.
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;

    public Subject() 
    {        
    }

    public Calculation getCalculation() 
    {
        return calculation;
    }

    public void setCalculation(Calculation value) 
    {
        this.calculation = value;
    }

    public DisplayCalculation getDisplayCalculation() 
    {
        return displayCalculation;
    }

    public void setDisplayCalculation(DisplayCalculation value) 
    {
        this.displayCalculation = value;
    }
}
