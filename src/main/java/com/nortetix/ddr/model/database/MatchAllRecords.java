/*
 * Maps a MatchAllRecords XML element to an object with one state attribute, read and written by
 * JAXB through the field; getState and setState add no checks or conversion.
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
@XmlRootElement(name = "MatchAllRecords")
public class MatchAllRecords implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Passed through Adapter1 when marshalling and unmarshalling; without schema validation a
	 * missing attribute simply yields null.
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
