/*
 * JAXB container for CustomMenuSetCatalog, collecting CustomMenuSet elements in document order in
 * one lazily created list.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customMenuSet" })
@XmlRootElement(name = "CustomMenuSetCatalog")
public class CustomMenuSetCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "CustomMenuSet", required = true)
	protected List<CustomMenuSet> customMenuSet;

	// No setter exists. The first call creates an empty ArrayList, and each later call returns
	// that same list, so changes made to it are what get marshalled.
	public List<CustomMenuSet> getCustomMenuSet() {
		if (this.customMenuSet == null) {
			this.customMenuSet = new ArrayList<>();
		}
		return this.customMenuSet;
	}

}
