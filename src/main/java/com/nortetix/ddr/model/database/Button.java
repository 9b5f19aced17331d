/*
 * Binds one Button XML element, mapping the CommitState attribute to a string and an optional
 * nested Calculation element, which stays null when absent.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Field access makes the binder read and write the fields directly, bypassing these accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Button {

	@XmlAttribute(name = "CommitState")
	protected String commitState;
	@XmlElement(name = "Calculation")
	protected Calculation calculation;

	public String getCommitState() {
		return commitState;
	}

	public void setCommitState(String commitState) {
		this.commitState = commitState;
	}

	public Calculation getCalculation() {
		return calculation;
	}

	public void setCalculation(Calculation calculation) {
		this.calculation = calculation;
	}

}
