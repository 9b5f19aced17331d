package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * With field access, JAXB fills these fields without calling the setters. A missing element or
 * attribute leaves its field null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "field" })
@XmlRootElement(name = "Furigana")
public class Furigana implements Serializable {

	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Field", required = true)
	protected Field field;
	// The attribute name comes from the field name, inputMode. The value passes through Adapter1
	// when read and when written. It is declared as an NCName, so it should hold no spaces or
	// colons.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String inputMode;

	/**
	 * Gets the value of the field property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Field }
	 * 
	 */
	public Field getField() {
		return field;
	}

	/**
	 * Sets the value of the field property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Field }
	 * 
	 */
	public void setField(Field value) {
		this.field = value;
	}

	/**
	 * Gets the value of the inputMode property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getInputMode() {
		return inputMode;
	}

	/**
	 * Sets the value of the inputMode property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setInputMode(String value) {
		this.inputMode = value;
	}

}
