package com.sforce.soap.partner.sobject;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a generic sObject
 * 
 * <p>
 * Java class for sObject complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="sObject">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fieldsToNull" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *         &lt;element name="Id" type="{http://www.w3.org/2001/XMLSchema}ID" nillable="true"/>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sObject", propOrder = {"type", "fieldsToNull", "id", "any"})
public class SObject {

  // propOrder names the Java field id, not the XML name Id. Keep both in step when renaming.
  @XmlElement(required = true)
  protected String type;
  // A null entry in this list is written as an element marked xsi:nil rather than dropped.
  @XmlElement(nillable = true)
  protected List<String> fieldsToNull;
  // Because it is nillable, a null id is still written as an Id element marked xsi:nil instead of
  // being omitted.
  @XmlElement(name = "Id", required = true, nillable = true)
  protected String id;
  // Lax handling binds child elements the context recognises and keeps the rest as DOM Element
  // nodes, so callers must check each entry's type.
  @XmlAnyElement(lax = true)
  protected List<Object> any;

  /**
   * Gets the value of the type property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the value of the type property.
   * 
   * @param value
   *            allowed object is {@link String }
   * 
   */
  public void setType(String value) {
    this.type = value;
  }

  /**
   * Gets the value of the fieldsToNull property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot. Therefore any
   * modification you make to the returned list will be present inside the JAXB object. This is why
   * there is not a <CODE>set</CODE> method for the fieldsToNull property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getFieldsToNull().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getFieldsToNull() {
    // Created lazily so this never returns null. An unmarshalled object with no such elements
    // keeps the field null until this call.
    if (fieldsToNull == null) {
      fieldsToNull = new ArrayList<String>();
    }
    return this.fieldsToNull;
  }

  /**
   * Gets the value of the id property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getId() {
    return id;
  }

  /**
   * Sets the value of the id property.
   * 
   * @param value
   *            allowed object is {@link String }
   * 
   */
  public void setId(String value) {
    this.id = value;
  }

  /**
   * Gets the value of the any property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot. Therefore any
   * modification you make to the returned list will be present inside the JAXB object. This is why
   * there is not a <CODE>set</CODE> method for the any property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getAny().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link org.w3c.dom.Element }
   * {@link Object }
   * 
   * 
   */
  public List<Object> getAny() {
    // Same lazy creation as fieldsToNull. An empty list marshals to no elements.
    if (any == null) {
      any = new ArrayList<Object>();
    }
    return this.any;
  }

}
