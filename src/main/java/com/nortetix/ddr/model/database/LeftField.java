/*
 * Wraps the single required Field child of a LeftField element; JAXB reads and writes it through
 * the field, and the accessor pair just exposes it.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "field" })
@XmlRootElement(name = "LeftField")
public class LeftField implements Serializable {

	private final static long serialVersionUID = 1L;

	// Marked required, but setField accepts null, so getField can return null on an object built
	// in code.
	@XmlElement(name = "Field", required = true)
	protected Field field;

	public Field getField() {
		return field;
	}

	public void setField(Field value) {
		this.field = value;
	}

}
