/*
 * Maps a LeftTable element: an optional SortList child and three required attributes
 * (cascadeCreate, cascadeDelete, name), each converted by Adapter1. The class only carries these
 * values; JAXB fills the fields directly.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sortList" })
@XmlRootElement(name = "LeftTable")
public class LeftTable implements Serializable {

	private final static long serialVersionUID = 1L;

	// Optional in the mapping, so getSortList returns null when the element had no SortList.
	@XmlElement(name = "SortList")
	protected SortList sortList;

	// The cascade settings are held as the text Adapter1 returns, not as booleans, so any test on
	// them has to compare strings.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String cascadeCreate;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String cascadeDelete;

	// Required in the mapping, but setName accepts null, and a null attribute is left out when
	// marshalled.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String name;

	public SortList getSortList() {
		return sortList;
	}

	public void setSortList(SortList value) {
		this.sortList = value;
	}

	public String getCascadeCreate() {
		return cascadeCreate;
	}

	public void setCascadeCreate(String value) {
		this.cascadeCreate = value;
	}

	public String getCascadeDelete() {
		return cascadeDelete;
	}

	public void setCascadeDelete(String value) {
		this.cascadeDelete = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

}
