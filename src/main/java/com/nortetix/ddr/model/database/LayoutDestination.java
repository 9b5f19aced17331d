/*
 * Maps a LayoutDestination element that carries one required value attribute, converted by
 * Adapter1 in both directions; it has no children and no logic beyond its accessor pair.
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
@XmlRootElement(name = "LayoutDestination")
public class LayoutDestination implements Serializable {

	private final static long serialVersionUID = 1L;

	/**
	 * Stays null when the object is built in code and never set, and JAXB then leaves the
	 * attribute out on output even though the mapping marks it required.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
