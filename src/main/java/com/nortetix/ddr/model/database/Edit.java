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
 *         &lt;element ref="{}Calculation" minOccurs="0"/&gt;
 *         &lt;element ref="{}DisplayCalculation" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="value" use="required" type="{}EditStyleList" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "calculation", "displayCalculation" })
@XmlRootElement(name = "Edit")
public class Edit implements Serializable {

	// Same shape as Delete: optional Calculation and DisplayCalculation elements followed by a
	// required value attribute. Bound by field, so the accessors play no part in marshalling.
	private static final long serialVersionUID = 1L;
	// Optional, so a null field is left out of the output. Output order is set by propOrder, which
	// must name this field exactly.
	@XmlElement(name = "Calculation")
	protected Calculation calculation;
	@XmlElement(name = "DisplayCalculation")
	protected DisplayCalculation displayCalculation;
	// Required by the schema but not enforced on unmarshalling without validation, so it can be
	// null. Adapter1 converts it in both directions, and the attribute takes its name from the
	// field.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String value;

	/**
	 * Gets the value of the calculation property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Calculation }
	 *     
	 */
	public Calculation getCalculation() {
		return calculation;
	}

	/**
	 * Sets the value of the calculation property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Calculation }
	 *     
	 */
	public void setCalculation(Calculation value) {
		this.calculation = value;
	}

	/**
	 * Gets the value of the displayCalculation property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link DisplayCalculation }
	 *     
	 */
	public DisplayCalculation getDisplayCalculation() {
		return displayCalculation;
	}

	/**
	 * Sets the value of the displayCalculation property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link DisplayCalculation }
	 *     
	 */
	public void setDisplayCalculation(DisplayCalculation value) {
		this.displayCalculation = value;
	}

	/**
	 * Gets the value of the value property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
