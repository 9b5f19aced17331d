/*
 * JAXB binding for a named CustomMenuSet: an optional Comment string, an optional CustomMenuList
 * wrapper, and required id and name attributes. CustomMenuSetCatalog gathers these, and
 * DefaultCustomMenuSet wraps exactly one.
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

/**
 * Comment is written before CustomMenuList. A set without the list element leaves customMenuList
 * null, so callers must check it before reaching the menus.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { 
		"comment",
		"customMenuList"
})
@XmlRootElement(name = "CustomMenuSet")
public class CustomMenuSet implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Comment")
	@XmlJavaTypeAdapter(Adapter4.class)
	protected String comment;

	@XmlElement(name = "CustomMenuList")
	protected CustomMenuList customMenuList;

	// Converted from the integer attribute text through Adapter2; null on an object built in code
	// until set.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer id;

	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String name;

	public String getComment() {
		return comment;
	}

	public void setComment(String value) {
		this.comment = value;
	}

	public CustomMenuList getCustomMenuList() {
		return customMenuList;
	}

	public void setCustomMenuList(CustomMenuList value) {
		this.customMenuList = value;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

}
