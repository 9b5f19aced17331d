package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * propOrder puts Type before HexData on marshalling. size is an attribute and takes no part in the
 * ordering.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "type",
  "hexData"
})
@XmlRootElement(name = "Stream")
public class Stream implements Serializable {

  private final static long serialVersionUID = 1L;
  // Optional element passed through Adapter4; null when Type is absent.
  @XmlElement(name = "Type")
  @XmlJavaTypeAdapter(Adapter4.class)
  protected String type;
  // CollapsedStringAdapter trims both ends and folds inner whitespace runs into single spaces, so
  // " ab\n  cd " unmarshals as "ab cd".
  @XmlElement(name = "HexData")
  @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
  @XmlSchemaType(name="NMTOKEN")
  protected String hexData;
  // Required in the schema only. Nothing here checks that size matches the length of hexData.
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter2 .class)
  @XmlSchemaType(name = "integer")
  protected Integer size;

  /**
   * Gets the value of the type property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the value of the type property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setType(String value) {
    this.type = value;
  }

  /**
   * Gets the value of the hexData property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getHexData() {
    return hexData;
  }

  /**
   * Sets the value of the hexData property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setHexData(String value) {
    this.hexData = value;
  }

  /**
   * Gets the value of the size property.
   * 
   * @return
   *     possible object is
   *     {@link Integer }
   *     
   */
  public Integer getSize() {
    return size;
  }

  /**
   * Sets the value of the size property.
   * 
   * @param value
   *     allowed object is
   *     {@link Integer }
   *     
   */
  public void setSize(Integer value) {
    this.size = value;
  }

}
