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
 *         &lt;element ref="{}Calculation"/&gt;
 *         &lt;element ref="{}DisplayCalculation"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "calculation", "displayCalculation" })
@XmlRootElement(name = "DistanceFromLeft")
public class DistanceFromLeft implements Serializable {

	// Both children are required here, unlike in Delete and Edit where they are optional. The same
	// Calculation and DisplayCalculation types are shared across these classes.
	private static final long serialVersionUID = 1L;
	// The required flag only shapes the schema. Without validation, a missing element leaves this
	// null, and marshalling then omits it, so the output no longer matches the schema.
	@XmlElement(name = "Calculation", required = true)
	protected Calculation calculation;
	// Always written after Calculation, because propOrder sets the output order, not the order in
	// which the fields are declared.
	@XmlElement(name = "DisplayCalculation", required = true)
	protected DisplayCalculation displayCalculation;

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

}
