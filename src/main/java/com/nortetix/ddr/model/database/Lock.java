/*
 * Maps a Lock XML element to an object with one state attribute, filled and read by JAXB directly
 * from the field; the accessors only serve Java callers.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Lock")
public class Lock implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The value is converted by Adapter1. The required flag shapes the schema but does not stop a
	 * null after unmarshalling a document without it.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String state;

	public String getState() {
		return this.state;
	}

	public void setState(String value) {
		this.state = value;
	}
}
