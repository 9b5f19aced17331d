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
 * Maps the Shortcut element. Both values are attributes, so the element carries no child content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Shortcut")
public class Shortcut implements Serializable {

  private final static long serialVersionUID = 1L;
  /**
   * Boxed Integer, so an absent attribute reads as null rather than 0. The required flag is
   * enforced only when a schema validates the input.
   */
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter2 .class)
  @XmlSchemaType(name = "integer")
  protected Integer key;
  /**
   * Same null rule as key; callers that unbox modifier must check for null first.
   */
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter2 .class)
  @XmlSchemaType(name = "integer")
  protected Integer modifier;

  /**
   * Gets the value of the key property.
   * 
   * @return
   *     possible object is
   *     {@link Integer }
   *     
   */
  public Integer getKey() {
    return key;
  }

  /**
   * Sets the value of the key property.
   * 
   * @param value
   *     allowed object is
   *     {@link Integer }
   *     
   */
  public void setKey(Integer value) {
    this.key = value;
  }

  /**
   * Gets the value of the modifier property.
   * 
   * @return
   *     possible object is
   *     {@link Integer }
   *     
   */
  public Integer getModifier() {
    return modifier;
  }

  /**
   * Sets the value of the modifier property.
   * 
   * @param value
   *     allowed object is
   *     {@link Integer }
   *     
   */
  public void setModifier(Integer value) {
    this.modifier = value;
  }

}
