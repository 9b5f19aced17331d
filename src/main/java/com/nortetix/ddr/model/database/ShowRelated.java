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
 * propOrder lists only table because value is an attribute, and attributes take no part in element
 * ordering.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "table"
})
@XmlRootElement(name = "ShowRelated")
public class ShowRelated implements Serializable {

  private final static long serialVersionUID = 1L;
  // Optional child element. It is null when the Table element is absent and before setTable is
  // called.
  @XmlElement(name = "Table")
  protected Table table;
  // Marked required, but without a schema a missing attribute leaves value null.
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String value;

  /**
   * Gets the value of the table property.
   * 
   * @return
   *     possible object is
   *     {@link Table }
   *     
   */
  public Table getTable() {
    return table;
  }

  /**
   * Sets the value of the table property.
   * 
   * @param value
   *     allowed object is
   *     {@link Table }
   *     
   */
  public void setTable(Table value) {
    this.table = value;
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
