/*
 * Binds an ObjectName XML element with Calculation and DisplayCalculation children in a fixed
 * order, read and written by JAXB straight through its fields.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "ObjectName")
public class ObjectName implements Serializable{
	
    // Keep this constant unchanged so that instances serialized earlier still deserialize.
    private static final long serialVersionUID = 1L;

	@XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;

	// Both children are required in the schema, yet callers of either getter should still expect
	// null when the source element was absent.
	@XmlElement(name = "DisplayCalculation", required = true)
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
