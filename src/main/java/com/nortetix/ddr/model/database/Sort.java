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
 * propOrder fixes the marshalled order of the four child elements. A field added as an element
 * must be listed here too, or JAXB rejects the class when building its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "primaryField",
  "valueList",
  "summaryField",
  "overrideLanguage"
})
@XmlRootElement(name = "Sort")
public class Sort implements Serializable {

  private final static long serialVersionUID = 1L;
  // The only required child. Unmarshalling without a schema still leaves it null when the
  // PrimaryField element is missing.
  @XmlElement(name = "PrimaryField", required = true)
  protected PrimaryField primaryField;
  // These three elements are optional. Each stays null when absent, and a null field is left out
  // on marshalling.
  @XmlElement(name = "ValueList")
  protected ValueList valueList;
  @XmlElement(name = "SummaryField")
  protected SummaryField summaryField;
  @XmlElement(name = "OverrideLanguage")
  protected OverrideLanguage overrideLanguage;
  // type is an attribute, so it sits outside propOrder; its required flag is schema metadata only.
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String type;

  /**
   * Gets the value of the primaryField property.
   * 
   * @return
   *     possible object is
   *     {@link PrimaryField }
   *     
   */
  public PrimaryField getPrimaryField() {
    return primaryField;
  }

  /**
   * Sets the value of the primaryField property.
   * 
   * @param value
   *     allowed object is
   *     {@link PrimaryField }
   *     
   */
  public void setPrimaryField(PrimaryField value) {
    // Passing null here produces output without PrimaryField, which a schema would reject.
    this.primaryField = value;
  }

  /**
   * Gets the value of the valueList property.
   * 
   * @return
   *     possible object is
   *     {@link ValueList }
   *     
   */
  public ValueList getValueList() {
    return valueList;
  }

  /**
   * Sets the value of the valueList property.
   * 
   * @param value
   *     allowed object is
   *     {@link ValueList }
   *     
   */
  public void setValueList(ValueList value) {
    this.valueList = value;
  }

  /**
   * Gets the value of the summaryField property.
   * 
   * @return
   *     possible object is
   *     {@link SummaryField }
   *     
   */
  public SummaryField getSummaryField() {
    return summaryField;
  }

  /**
   * Sets the value of the summaryField property.
   * 
   * @param value
   *     allowed object is
   *     {@link SummaryField }
   *     
   */
  public void setSummaryField(SummaryField value) {
    this.summaryField = value;
  }

  /**
   * Gets the value of the overrideLanguage property.
   * 
   * @return
   *     possible object is
   *     {@link OverrideLanguage }
   *     
   */
  public OverrideLanguage getOverrideLanguage() {
    return overrideLanguage;
  }

  /**
   * Sets the value of the overrideLanguage property.
   * 
   * @param value
   *     allowed object is
   *     {@link OverrideLanguage }
   *     
   */
  public void setOverrideLanguage(OverrideLanguage value) {
    this.overrideLanguage = value;
  }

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

}
