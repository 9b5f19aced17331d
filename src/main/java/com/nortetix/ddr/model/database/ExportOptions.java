package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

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
 *       &lt;attribute name="CharacterSet" use="required" type="{}CharacterSetList" /&gt;
 *       &lt;attribute name="FormatUsingCurrentLayout" use="required" type="{}BooleanTypeList" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ExportOptions")
public class ExportOptions implements Serializable {

	/**
	 * Attributes only. Both XML names start with a capital letter, so each needs an explicit name,
	 * because the fields themselves are lowercase.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as String and passed through Adapter1. It is null when the attribute is absent, because
	 * no validation happens by default.
	 */
	@XmlAttribute(name = "CharacterSet", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String characterSet;
	/**
	 * The schema types this as BooleanTypeList, but it is stored as text, so callers compare
	 * strings. Adapter1 converts it in both directions.
	 */
	@XmlAttribute(name = "FormatUsingCurrentLayout", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String formatUsingCurrentLayout;

	/**
	 * Gets the value of the characterSet property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getCharacterSet() {
		return characterSet;
	}

	/**
	 * Sets the value of the characterSet property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setCharacterSet(String value) {
		this.characterSet = value;
	}

	/**
	 * Gets the value of the formatUsingCurrentLayout property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFormatUsingCurrentLayout() {
		return formatUsingCurrentLayout;
	}

	/**
	 * Sets the value of the formatUsingCurrentLayout property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFormatUsingCurrentLayout(String value) {
		this.formatUsingCurrentLayout = value;
	}

}
