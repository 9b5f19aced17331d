/*
 * JAXB container for the CustomFunctionCatalog element, holding its CustomFunction children in
 * document order in a single list.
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
@XmlType(name = "", propOrder = { "customFunction" })
@XmlRootElement(name = "CustomFunctionCatalog")
public class CustomFunctionCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "CustomFunction", required = true)
	protected List<CustomFunction> customFunction;

	// Creates an empty ArrayList on the first call and returns the live list itself, so callers
	// add or remove functions by changing it; there is no setter, and JAXB fills the field
	// directly.
	public List<CustomFunction> getCustomFunction() {
		if (this.customFunction == null) {
			this.customFunction = new ArrayList<>();
		}
		return this.customFunction;
	}

}
