/*
 * Maps a Legend element with required CharacterStyle, Border and Background children, written in
 * that order, plus a required style attribute converted by Adapter1. JAXB reads and writes the
 * fields directly, and the accessors add no checks.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "characterStyle", "border", "background" })
@XmlRootElement(name = "Legend")
public class Legend implements Serializable {

	private final static long serialVersionUID = 1L;

	// All three children are required in the mapping, yet the setters accept null, so code that
	// builds a Legend has to set each one before marshalling.
	@XmlElement(name = "CharacterStyle", required = true)
	protected CharacterStyle characterStyle;

	@XmlElement(name = "Border", required = true)
	protected Border border;

	@XmlElement(name = "Background", required = true)
	protected Background background;

	// Read through Adapter1 like the other NCName attributes in this package; setStyle accepts
	// null, and a null attribute is left out on output.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String style;

	public CharacterStyle getCharacterStyle() {
		return characterStyle;
	}

	public void setCharacterStyle(CharacterStyle value) {
		this.characterStyle = value;
	}

	public Border getBorder() {
		return border;
	}

	public void setBorder(Border value) {
		this.border = value;
	}

	public Background getBackground() {
		return background;
	}

	public void setBackground(Background value) {
		this.background = value;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String value) {
		this.style = value;
	}

}
