package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * propOrder writes Calculation before DisplayCalculation on marshalling; both are child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "calculation",
  "displayCalculation"
})
@XmlRootElement(name = "StartPosition")
public class StartPosition implements Serializable {

  private final static long serialVersionUID = 1L;
  // Both children are required by the schema. Either may still be null after unmarshalling without
  // validation, or before its setter runs.
  @XmlElement(name = "Calculation", required = true)
  protected Calculation calculation;
  // Marshalling with a null field drops that element, so the output can lack one of the pair.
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
