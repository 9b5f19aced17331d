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
 * LeftField is always written before RightField. Swapping the propOrder entries would reverse them
 * in the output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "leftField", "rightField" })
@XmlRootElement(name = "JoinPredicate")
public class JoinPredicate implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "LeftField", required = true)
	protected LeftField leftField;
	@XmlElement(name = "RightField", required = true)
	protected RightField rightField;
	// type passes through Adapter1 and is declared as an NCName. It is held as free text, and this
	// class does not restrict it to particular values.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String type;

	/**
	 * Gets the value of the leftField property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link LeftField }
	 * 
	 */
	public LeftField getLeftField() {
		return leftField;
	}

	/**
	 * Sets the value of the leftField property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link LeftField }
	 * 
	 */
	public void setLeftField(LeftField value) {
		// Setters store the value unchanged, including null, and nothing here checks that both
		// sides of the join are set.
		this.leftField = value;
	}

	/**
	 * Gets the value of the rightField property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link RightField }
	 * 
	 */
	public RightField getRightField() {
		return rightField;
	}

	/**
	 * Sets the value of the rightField property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link RightField }
	 * 
	 */
	public void setRightField(RightField value) {
		this.rightField = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

}
