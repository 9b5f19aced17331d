/*
 * Maps a NewPassword XML element holding a Calculation child followed by a DisplayCalculation
 * child; JAXB fills the fields directly and the accessors just pass values through.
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
@XmlRootElement(name = "NewPassword")
public class NewPassword implements Serializable {
	private static final long serialVersionUID = 1L;
	// Neither child is enforced at unmarshal time, so getCalculation or getDisplayCalculation can
	// return null on incomplete input.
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
