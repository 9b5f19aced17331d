/*
 * Maps a Layouts element: an optional LayoutList child plus two required attributes, allowCreation
 * and value, both passed through Adapter1. JAXB fills the fields directly, and getLayoutList
 * returns null when the element had no LayoutList.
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
@XmlType(name = "", propOrder = { "layoutList" })
@XmlRootElement(name = "Layouts")
public class Layouts implements Serializable {

	private final static long serialVersionUID = 1L;

	// This field is not created lazily, unlike the list getters in this package, so callers must
	// check getLayoutList() for null before calling getLayout() on it.
	@XmlElement(name = "LayoutList")
	protected LayoutList layoutList;

	// Both attributes are kept as the text Adapter1 yields, not as booleans, so callers compare
	// them as strings.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String allowCreation;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String value;

	public LayoutList getLayoutList() {
		return layoutList;
	}

	public void setLayoutList(LayoutList value) {
		this.layoutList = value;
	}

	public String getAllowCreation() {
		return allowCreation;
	}

	public void setAllowCreation(String value) {
		this.allowCreation = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
