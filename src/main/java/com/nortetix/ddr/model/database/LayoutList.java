/*
 * Maps a LayoutList element to the Layout children it contains, in document order; Layouts refers
 * to it through its layoutList field.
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
@XmlType(name = "", propOrder = { "layout" })
@XmlRootElement(name = "LayoutList")
public class LayoutList implements Serializable {
	private final static long serialVersionUID = 1L;
	@XmlElement(name = "Layout", required = true)
	protected List<Layout> layout;

	// Returns the live, lazily created list, so a LayoutList without Layout children yields an
	// empty list rather than null, and callers add Layout objects to it directly.
	public List<Layout> getLayout() {
		if (layout == null) {
			layout = new ArrayList<Layout>();
		}
		return this.layout;
	}

}
