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
 * Maps the Storage element, whose content is all attributes. Only global and maxRepetition are
 * marked required, and only a schema enforces that.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Storage")
public class Storage implements Serializable {

  private final static long serialVersionUID = 1L;
  /**
   * Optional: null when absent and omitted on marshalling. The same holds for index and
   * storeCalculationResults.
   */
  @XmlAttribute
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String autoIndex;
  /**
   * Required in the schema, yet still null after unmarshalling without validation when the
   * attribute is missing.
   */
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String global;
  @XmlAttribute
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String index;
  /**
   * Uses Adapter7 rather than Adapter1, unlike the other NCName attributes here; a change to this
   * field must keep that adapter.
   */
  @XmlAttribute
  @XmlJavaTypeAdapter(Adapter7.class)
  @XmlSchemaType(name = "NCName")
  protected String indexLanguage;
  /**
   * Boxed Integer. A missing maxRepetition without schema validation reads as null, so unboxing it
   * directly throws NullPointerException.
   */
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter2 .class)
  @XmlSchemaType(name = "integer")
  protected Integer maxRepetition;
  @XmlAttribute
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String storeCalculationResults;

  /**
   * Gets the value of the autoIndex property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getAutoIndex() {
    return autoIndex;
  }

  /**
   * Sets the value of the autoIndex property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setAutoIndex(String value) {
    this.autoIndex = value;
  }

  /**
   * Gets the value of the global property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getGlobal() {
    return global;
  }

  /**
   * Sets the value of the global property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setGlobal(String value) {
    this.global = value;
  }

  /**
   * Gets the value of the index property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getIndex() {
    return index;
  }

  /**
   * Sets the value of the index property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setIndex(String value) {
    this.index = value;
  }

  /**
   * Gets the value of the indexLanguage property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getIndexLanguage() {
    return indexLanguage;
  }

  /**
   * Sets the value of the indexLanguage property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setIndexLanguage(String value) {
    this.indexLanguage = value;
  }

  /**
   * Gets the value of the maxRepetition property.
   * 
   * @return
   *     possible object is
   *     {@link Integer }
   *     
   */
  public Integer getMaxRepetition() {
    return maxRepetition;
  }

  /**
   * Sets the value of the maxRepetition property.
   * 
   * @param value
   *     allowed object is
   *     {@link Integer }
   *     
   */
  public void setMaxRepetition(Integer value) {
    this.maxRepetition = value;
  }

  /**
   * Gets the value of the storeCalculationResults property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getStoreCalculationResults() {
    return storeCalculationResults;
  }

  /**
   * Sets the value of the storeCalculationResults property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setStoreCalculationResults(String value) {
    this.storeCalculationResults = value;
  }

}
