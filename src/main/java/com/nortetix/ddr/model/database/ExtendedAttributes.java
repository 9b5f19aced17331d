package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}CharacterStyle" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "characterStyle" })
@XmlRootElement(name = "ExtendedAttributes")
public class ExtendedAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	// Optional, matching minOccurs 0. It is null when CharacterStyle is absent and is then left
	// out of the output.
	@XmlElement(name = "CharacterStyle", required = false)
	protected CharacterStyle characterStyle;

	public CharacterStyle getCharacterStyle() {
		return characterStyle;
	}

	public void setCharacterStyle(CharacterStyle characterStyle) {
		this.characterStyle = characterStyle;
	}

	// JAXB needs a no-argument constructor to create instances when unmarshalling, so keep it
	// alongside any other constructor.
	public ExtendedAttributes() {
		super();
	}

	// Sets the field directly. A null argument is accepted and yields an element with no
	// CharacterStyle child.
	public ExtendedAttributes(CharacterStyle characterStyle) {
		super();
		this.characterStyle = characterStyle;
	}

}
