/*
 * JAXB binding for a DataSourceType element whose only content is a required value attribute.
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
@XmlRootElement(name = "DataSourceType")
public class DataSourceType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Converted through Adapter1 as it is read and written; NCName only sets the schema type and
	 * is not checked by this class.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
