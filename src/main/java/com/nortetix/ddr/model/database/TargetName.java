/*
 * Binds the TargetName element, which holds a Calculation and a DisplayCalculation as required
 * children, marshalled in that order. JAXB reads and writes the two fields directly.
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
@XmlRootElement(name = "TargetName")
public class TargetName implements Serializable {
    private static final long serialVersionUID = 1L;
    // Required is a schema rule only. Objects built in Java may leave either field null, so
    // readers should check before use.
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;

    public TargetName() 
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
