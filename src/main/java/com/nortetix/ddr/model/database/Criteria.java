/*
 * JAXB binding for a Criteria element that holds one Field child followed by one Text child. With
 * field access, JAXB reads and writes the two fields directly, and the accessors only return or
 * replace them.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "field", "text" })
@XmlRootElement(name = "Criteria")
public class Criteria implements Serializable {

	private static final long serialVersionUID = 1L;

	// required marks these children as mandatory in the schema, but an object built in code starts
	// with both fields null until they are set.
	@XmlElement(name = "Field", required = true)
	protected Field field;

	@XmlElement(name = "Text", required = true)
	protected Text text;

	public Field getField() {
		return field;
	}

	public void setField(Field value) {
		this.field = value;
	}

	public Text getText() {
		return text;
	}

	public void setText(Text value) {
		this.text = value;
	}

}
