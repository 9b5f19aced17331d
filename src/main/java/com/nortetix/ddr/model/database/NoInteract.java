/*
 * Maps a NoInteract XML element to one state attribute, converted by Adapter1 and bound through
 * the field rather than the accessors.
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
@XmlRootElement(name = "NoInteract")
public class NoInteract implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * JAXB does not enforce required without a schema, so a missing attribute leaves state null.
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
