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
 * Only attributes are mapped, so no propOrder is given. Attribute order carries no meaning in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ImportOptions")
public class ImportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Explicit names make these attributes capitalized in XML, for example AddRemainingRecords.
	 * method and matchFieldNames instead take their field names as written, so renaming those
	 * fields changes the XML.
	 */
	@XmlAttribute(name = "AddRemainingRecords")
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String addRemainingRecords;

	/**
	 * required only affects the generated schema. An absent attribute leaves this field null.
	 */
	@XmlAttribute(name = "AutoEnter", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String autoEnter;

	/**
	 * Optional. When it is absent the field stays null, and a null value produces no attribute on
	 * writing.
	 */
	@XmlAttribute(name = "PreserveContainer", required = false)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String preserveContainer;

	@XmlAttribute(name = "CharacterSet", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String characterSet;

	@XmlAttribute(name = "SplitRepetitions", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String splitRepetitions;

	/**
	 * The field name method is used unchanged as the attribute name.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String method;

	/**
	 * The initializer runs before JAXB fills fields, so "False" remains when the attribute is
	 * missing on reading. A new instance writes matchFieldNames="False" unless the value is
	 * changed or set to null.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "MatchFieldNames")
	protected String matchFieldNames = "False";

	/**
	 * Gets the value of the addRemainingRecords property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getAddRemainingRecords() {
		return addRemainingRecords;
	}

	/**
	 * Sets the value of the addRemainingRecords property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setAddRemainingRecords(String value) {
		this.addRemainingRecords = value;
	}

	/**
	 * Gets the value of the autoEnter property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getAutoEnter() {
		return autoEnter;
	}

	/**
	 * Sets the value of the autoEnter property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setAutoEnter(String value) {
		this.autoEnter = value;
	}

	/**
	 * Gets the value of the characterSet property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getCharacterSet() {
		return characterSet;
	}

	/**
	 * Sets the value of the characterSet property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setCharacterSet(String value) {
		this.characterSet = value;
	}

	/**
	 * Gets the value of the splitRepetitions property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getSplitRepetitions() {
		return splitRepetitions;
	}

	/**
	 * Sets the value of the splitRepetitions property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setSplitRepetitions(String value) {
		this.splitRepetitions = value;
	}

	/**
	 * Gets the value of the method property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Sets the value of the method property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setMethod(String value) {
		this.method = value;
	}

	/**
	 * @return the preserveContainer
	 */
	public String getPreserveContainer() {
		return preserveContainer;
	}

	/**
	 * @param preserveContainer
	 *                the preserveContainer to set
	 */
	public void setPreserveContainer(String preserveContainer) {
		this.preserveContainer = preserveContainer;
	}

}
