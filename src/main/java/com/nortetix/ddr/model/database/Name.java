/*
 * Maps a Name element with mixed content, where text runs and Calculation or DisplayCalculation
 * children are kept together in one list in document order. Two helpers scan that list and return
 * the first Calculation or the first text run.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "content" })
@XmlRootElement(name = "Name")
public class Name implements Serializable {
	private static final long serialVersionUID = 1L;
	// With XmlMixed, text chunks are stored as String entries alongside the element objects, so
	// the list can hold whitespace-only strings found between child elements.
	@XmlElementRefs({ @XmlElementRef(name = "DisplayCalculation", type = DisplayCalculation.class),
			@XmlElementRef(name = "Calculation", type = Calculation.class) })
	@XmlMixed
	protected List<Serializable> content;

	// Creates the list lazily, so both finder methods can iterate without a null check even when
	// nothing was unmarshalled.
	public List<Serializable> getContent() {
		if (this.content == null) {
			this.content = new ArrayList<Serializable>();
		}
		return this.content;
	}

	// Returns the first entry that is a Calculation and ignores any later ones; null if there is
	// none.
	public Calculation getContentCalculation() {
		for (Serializable s : getContent()) {
			if ((s instanceof Calculation)) {
				return (Calculation) s;
			}
		}
		return null;
	}

	// Returns only the first text run, which may be whitespace sitting before a child element
	// rather than the meaningful text; null when the content has no text.
	public String getContentString() {
		for (Serializable s : getContent()) {
			if ((s instanceof String)) {
				return (String) s;
			}
		}
		return null;
	}
}
