/*
 * Maps a Label element with optional CharacterStyle, Angle, Calculation and DisplayCalculation
 * children; JAXB fills the fields directly in propOrder order, and the accessors only pass values
 * through.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "characterStyle", "angle", "calculation", "displayCalculation" })
@XmlRootElement(name = "Label")
public class Label implements Serializable {
	private final static long serialVersionUID = 1L;
	@XmlElement(name = "CharacterStyle")
	protected CharacterStyle characterStyle;
	
	// The element text is bound as a String and turned into this Integer by Adapter2, so a Label
	// without an Angle element leaves the field null rather than zero.
	@XmlElement(name = "Angle", type = String.class)
	@XmlJavaTypeAdapter(Adapter2 .class)
	@XmlSchemaType(name = "integer")
	protected Integer angle;
	
	@XmlElement(name = "Calculation")
	protected Calculation calculation;
	
	@XmlElement(name = "DisplayCalculation")
	protected DisplayCalculation displayCalculation;

	public CharacterStyle getCharacterStyle() {
		return characterStyle;
	}

	public void setCharacterStyle(CharacterStyle value) {
		this.characterStyle = value;
	}

	// Returns a boxed value that can be null, so unboxing it into an int without a check throws
	// NullPointerException when no Angle was read.
	public Integer getAngle() {
		return angle;
	}

	public void setAngle(Integer value) {
		this.angle = value;
	}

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
