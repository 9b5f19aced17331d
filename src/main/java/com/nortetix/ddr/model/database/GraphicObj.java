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
import java.util.ArrayList;
import java.util.List;

/**
 * Elements are written in propOrder: every Stream entry first, then the optional Reference.
 * Attributes are not part of that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "stream", "reference" })
@XmlRootElement(name = "GraphicObj")
public class GraphicObj implements Serializable {

	private static final long serialVersionUID = 1L;

	// This field may be null until getStream is first called or an element is read. Go through the
	// getter rather than reading the field.
	@XmlElement(name = "Stream", required = true)
	protected List<Stream> stream;
	// Optional element, converted by Adapter4 when read and written.
	@XmlElement(name = "Reference")
	@XmlJavaTypeAdapter(Adapter4.class)
	protected String reference;
	// mixColor passes through Adapter27 and pictFormat through Adapter2 into an Integer. Either
	// stays null when its attribute is absent.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter27.class)
	@XmlSchemaType(name = "anySimpleType")
	protected String mixColor;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer pictFormat;

	/**
	 * Gets the value of the stream property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the stream property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getStream().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Stream }
	 * 
	 * 
	 */
	public List<Stream> getStream() {
		// Created on the first call only. Later calls return the same live list, so additions made
		// through it stay in this object.
		if (stream == null) {
			stream = new ArrayList<Stream>();
		}
		return this.stream;
	}

	/**
	 * Gets the value of the reference property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * Sets the value of the reference property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setReference(String value) {
		this.reference = value;
	}

	/**
	 * Gets the value of the mixColor property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getMixColor() {
		return mixColor;
	}

	/**
	 * Sets the value of the mixColor property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setMixColor(String value) {
		this.mixColor = value;
	}

	/**
	 * Gets the value of the pictFormat property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Integer }
	 * 
	 */
	public Integer getPictFormat() {
		return pictFormat;
	}

	/**
	 * Sets the value of the pictFormat property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Integer }
	 * 
	 */
	public void setPictFormat(Integer value) {
		this.pictFormat = value;
	}

}
