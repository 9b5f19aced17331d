package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * JAXB uses the fields directly, so setters are not called while reading. Elements marked required
 * but absent leave their fields null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "calculation", "displayCalculation" })
@XmlRootElement(name = "Height")
public class Height implements Serializable {

	// Altering this breaks deserialization of instances serialized under the previous value.
	private static final long serialVersionUID = 1L;

	// Written in propOrder, with Calculation before DisplayCalculation. Swapping the propOrder
	// entries would reverse them in the output.
	@XmlElement(name = "Calculation", required = true)
	protected Calculation calculation;
	@XmlElement(name = "DisplayCalculation", required = true)
	protected DisplayCalculation displayCalculation;

	/**
	 * Gets the value of the calculation property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Calculation }
	 * 
	 */
	public Calculation getCalculation() {
		return calculation;
	}

	/**
	 * Sets the value of the calculation property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Calculation }
	 * 
	 */
	public void setCalculation(Calculation value) {
		this.calculation = value;
	}

	/**
	 * Gets the value of the displayCalculation property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link DisplayCalculation }
	 * 
	 */
	public DisplayCalculation getDisplayCalculation() {
		return displayCalculation;
	}

	/**
	 * Sets the value of the displayCalculation property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link DisplayCalculation }
	 * 
	 */
	public void setDisplayCalculation(DisplayCalculation value) {
		this.displayCalculation = value;
	}

}
