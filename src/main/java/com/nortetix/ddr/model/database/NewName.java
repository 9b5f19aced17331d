/*
 * Maps a NewName XML element made of a Calculation child and a DisplayCalculation child, written
 * in that order, with JAXB binding both fields directly.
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
@XmlRootElement(name = "NewName")
public class NewName implements Serializable {
	private static final long serialVersionUID = 1L;
	// Required only in the generated schema; unmarshalling input without either element leaves the
	// matching field null rather than failing.
	@XmlElement(name = "Calculation", required = true)
	protected Calculation calculation;
	@XmlElement(name = "DisplayCalculation", required = true)
	protected DisplayCalculation displayCalculation;

	public Calculation getCalculation() {
		return this.calculation;
	}

	public void setCalculation(Calculation value) {
		this.calculation = value;
	}

	public DisplayCalculation getDisplayCalculation() {
		return this.displayCalculation;
	}

	public void setDisplayCalculation(DisplayCalculation value) {
		this.displayCalculation = value;
	}
}
