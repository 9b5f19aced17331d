/*
 * Holds the Calculation and DisplayCalculation children of a Keywords element, which JAXB reads
 * and writes straight through the fields in propOrder sequence, Calculation first.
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
@XmlRootElement(name = "Keywords")
public class Keywords implements Serializable {

	// Kept at 1L; changing it makes previously serialized Keywords objects fail to deserialize.
	private final static long serialVersionUID = 1L;

	// Both children are required for the schema, yet the setters take null and nothing here checks
	// them, so callers of either getter should expect null on partial input.
	@XmlElement(name = "Calculation", required = true)
	protected Calculation calculation;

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
