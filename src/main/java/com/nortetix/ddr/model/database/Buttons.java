/*
 * Collects the repeated Button child elements into one list, bound by field access.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class Buttons {

	@XmlElement(name = "Button", required = true)
	protected List<Button> buttons;

	public List<Button> getButtons() {
		// Creates the list lazily, so callers get a live, empty list instead of null.
		if (buttons == null) {
			buttons = new ArrayList<Button>();
		}
		return this.buttons;
	}

}
