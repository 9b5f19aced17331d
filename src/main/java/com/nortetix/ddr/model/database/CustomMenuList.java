/*
 * JAXB binding for CustomMenuList, the element that CustomMenuSet uses to wrap its CustomMenu
 * children.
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
@XmlType(name = "", propOrder = { "customMenu" })
@XmlRootElement(name = "CustomMenuList")
public class CustomMenuList implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "CustomMenu")
	protected List<CustomMenu> customMenu;

	// Returns the live backing list and creates an empty one when the field is null, so an element
	// with no CustomMenu children gives an empty list rather than null.
	public List<CustomMenu> getCustomMenu() {
		if (this.customMenu == null) {
			this.customMenu = new ArrayList<>();
		}
		return this.customMenu;
	}

}
