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

/**
 * Condition is written before Format, following propOrder. Both are declared required, but reading
 * does not enforce that and leaves absent ones null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "condition", "format" })
@XmlRootElement(name = "Item")
public class Item implements Serializable {

	// Changing this value stops instances serialized under the old value from deserializing.
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Condition", required = true)
	protected Condition condition;
	@XmlElement(name = "Format", required = true)
	protected Format format;
	// flags and id both pass through Adapter2 into Integer, so either stays null when its
	// attribute is absent.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer flags;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer id;

	/**
	 * Gets the value of the condition property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Condition }
	 * 
	 */
	public Condition getCondition() {
		return condition;
	}

	/**
	 * Sets the value of the condition property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Condition }
	 * 
	 */
	public void setCondition(Condition value) {
		this.condition = value;
	}

	/**
	 * Gets the value of the format property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Format }
	 * 
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * Sets the value of the format property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Format }
	 * 
	 */
	public void setFormat(Format value) {
		this.format = value;
	}

	/**
	 * Gets the value of the flags property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Integer }
	 * 
	 */
	public Integer getFlags() {
		return flags;
	}

	/**
	 * Sets the value of the flags property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Integer }
	 * 
	 */
	public void setFlags(Integer value) {
		this.flags = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Integer }
	 * 
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Integer }
	 * 
	 */
	public void setId(Integer value) {
		this.id = value;
	}

}
