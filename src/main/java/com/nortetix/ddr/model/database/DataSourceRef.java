/*
 * JAXB binding for an empty DataSourceRef element whose data sits in two required attributes, name
 * and tableName, both stored as Strings.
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
@XmlRootElement(name = "DataSourceRef")
public class DataSourceRef implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * name keeps the raw attribute text (anySimpleType) with no adapter.
	 */
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String name;

	/**
	 * tableName, unlike name, passes through Adapter1, so its stored form follows that adapter
	 * rather than the literal attribute text.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String tableName;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String value) {
		this.tableName = value;
	}

}
