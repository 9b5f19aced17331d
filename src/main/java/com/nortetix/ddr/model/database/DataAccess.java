/*
 * JAXB binding for a DataAccess element with no children, only a required value attribute held as
 * a String.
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
@XmlRootElement(name = "DataAccess")
public class DataAccess implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The attribute text is converted by Adapter1 in both directions, the same adapter used for
	 * NCName attributes in DataSourceRef and DataSourceType.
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
