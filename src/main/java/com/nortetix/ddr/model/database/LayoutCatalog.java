/*
 * Maps a LayoutCatalog element whose Layout and Group children share one list in the order they
 * appear, so how layouts and groups are interleaved is kept.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "groupOrLayout" })
@XmlRootElement(name = "LayoutCatalog")
public class LayoutCatalog implements Serializable {

	private final static long serialVersionUID = 1L;

	// Each entry is a Layout or a Group; the element type is only Serializable, so readers tell
	// them apart with instanceof.
	@XmlElements({ @XmlElement(name = "Layout", type = Layout.class), @XmlElement(name = "Group", type = Group.class) })
	protected List<Serializable> groupOrLayout;

	// Creates the list on first use, so it is never null; there is no setter, and changes to the
	// returned list are changes to the catalog.
	public List<Serializable> getGroupOrLayout() {
		if (groupOrLayout == null) {
			groupOrLayout = new ArrayList<Serializable>();
		}
		return this.groupOrLayout;
	}

}
