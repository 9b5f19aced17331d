package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * propOrder names value even though it is element text rather than a child element. The units
 * attribute is not part of the ordering.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "value"
})
@XmlRootElement(name = "SpaceBefore")
public class SpaceBefore implements Serializable {

  private final static long serialVersionUID = 1L;
  // @XmlValue binds value to the element's text, which rules out adding child elements to this
  // class; attributes are still allowed.
  @XmlValue
  @XmlJavaTypeAdapter(Adapter3 .class)
  @XmlSchemaType(name = "decimal")
  protected Float value;
  // Boxed, so units is null when the attribute is missing and no schema is applied; check before
  // unboxing.
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter2 .class)
  @XmlSchemaType(name = "integer")
  protected Integer units;

  /**
   * Gets the value of the value property.
   * 
   * @return
   *     possible object is
   *     {@link Float }
   *     
   */
  public Float getValue() {
    return value;
  }

  /**
   * Sets the value of the value property.
   * 
   * @param value
   *     allowed object is
   *     {@link Float }
   *     
   */
  public void setValue(Float value) {
    this.value = value;
  }

  /**
   * Gets the value of the units property.
   * 
   * @return
   *     possible object is
   *     {@link Integer }
   *     
   */
  public Integer getUnits() {
    return units;
  }

  /**
   * Sets the value of the units property.
   * 
   * @param value
   *     allowed object is
   *     {@link Integer }
   *     
   */
  public void setUnits(Integer value) {
    this.units = value;
  }

}
