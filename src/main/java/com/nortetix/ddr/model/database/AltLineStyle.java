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
 * Defines how lines are drawn
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AltLineStyle")
public class AltLineStyle
	implements Serializable
{
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * With field access, XML reading and writing set these fields directly, so these setters are
	 * bypassed and any check added to them will not run on unmarshal.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter25.class)
	@XmlSchemaType(name = "anySimpleType")
	protected String lineColor;
	/**
	 * Boxed, so an absent attribute reads as null, and unboxing the getter result without a check
	 * throws NullPointerException. The required flag rejects nothing unless the unmarshaller
	 * validates against a schema.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer linePat;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer lineWidth;

	/**
	 * Gets the value of the lineColor property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getLineColor() {
		return lineColor;
	}

	/**
	 * Sets the value of the lineColor property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 * 
	 */
	public void setLineColor(String value) {
		this.lineColor = value;
	}

	/**
	 * Gets the value of the linePat property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Integer }
	 * 
	 */
	public Integer getLinePat() {
		return linePat;
	}

	/**
	 * Sets the value of the linePat property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Integer }
	 * 
	 */
	public void setLinePat(Integer value) {
		this.linePat = value;
	}

	/**
	 * Gets the value of the lineWidth property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Integer }
	 * 
	 */
	public Integer getLineWidth() {
		return lineWidth;
	}

	/**
	 * Sets the value of the lineWidth property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Integer }
	 * 
	 */
	public void setLineWidth(Integer value) {
		this.lineWidth = value;
	}

}
