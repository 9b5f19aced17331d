/*
 * Maps a MenuItemList XML element to an ordered list of MenuItem children, which JAXB fills
 * directly through the field and which callers reach only through the lazily created list.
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
@XmlType(name = "", propOrder = { "menuItem" })
@XmlRootElement(name = "MenuItemList")
public class MenuItemList implements Serializable {
	private static final long serialVersionUID = 1L;
	// With no setter, this list is filled by JAXB during unmarshalling and by callers through the
	// live list from getMenuItem.
	@XmlElement(name = "MenuItem")
	protected List<MenuItem> menuItem;

	// Creates an empty list on first use, so callers never see null and edits to the returned list
	// change what is marshalled.
	public List<MenuItem> getMenuItem() {
		if (this.menuItem == null) {
			this.menuItem = new ArrayList<MenuItem>();
		}
		return this.menuItem;
	}
}
