/*
 * JAXB binding for DefaultCustomMenuSet, a wrapper element that holds exactly one required
 * CustomMenuSet child.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customMenuSet" })
@XmlRootElement(name = "DefaultCustomMenuSet")
public class DefaultCustomMenuSet implements Serializable {

	private static final long serialVersionUID = 1L;

	// Field access lets JAXB set this directly. The accessors pass the reference through without
	// copying, and it stays null until set.
	@XmlElement(name = "CustomMenuSet", required = true)
	protected CustomMenuSet customMenuSet;

	public CustomMenuSet getCustomMenuSet() {
		return customMenuSet;
	}

	public void setCustomMenuSet(CustomMenuSet value) {
		this.customMenuSet = value;
	}

}
