/*
 * JAXB container for the CustomMenuCatalog element, holding its CustomMenu children in document
 * order. Its child element is marked required, unlike the same list in CustomMenuList.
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
@XmlRootElement(name = "CustomMenuCatalog")
public class CustomMenuCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "CustomMenu", required = true)
	protected List<CustomMenu> customMenu;

	// Builds the list on first access and returns the same mutable instance each time; since no
	// setter exists, menus are added through this list.
	public List<CustomMenu> getCustomMenu() {
		if (this.customMenu == null) {
			this.customMenu = new ArrayList<>();
		}
		return this.customMenu;
	}

}
