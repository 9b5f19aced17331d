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
 * propOrder names value even though it is element text rather than a child element. Attributes
 * such as units are not part of the ordering.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "value"
})
@XmlRootElement(name = "SpaceLeading")
public class SpaceLeading implements Serializable {

  private final static long serialVersionUID = 1L;
  // As the element's text via @XmlValue, value excludes any child elements from this class; only
  // attributes may sit beside it.
  @XmlValue
  @XmlJavaTypeAdapter(Adapter3.class)
  @XmlSchemaType(name = "decimal")
  protected Float value;
  // A missing units attribute leaves this null unless a schema rejects the input, so unboxing
  // needs a null check.
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter2.class)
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
