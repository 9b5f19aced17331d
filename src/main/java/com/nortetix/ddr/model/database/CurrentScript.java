/*
 * JAXB binding for a CurrentScript element that has no children, only the required value attribute
 * mapped onto one String field.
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
@XmlRootElement(name = "CurrentScript")
public class CurrentScript implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The attribute text passes through Adapter17 when unmarshalled and marshalled, so the stored
	 * String is whatever that adapter yields; NCName only describes the schema type.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter17.class)
	@XmlSchemaType(name = "NCName")
	protected String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
