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
 * Maps the ShowInNewWindow element. Its only content is the state attribute, bound through the
 * field rather than the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ShowInNewWindow")
public class ShowInNewWindow implements Serializable {

  private final static long serialVersionUID = 1L;
  /**
   * Required only for schema validation; code reading getState must still handle null.
   */
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String state;

  /**
   * Gets the value of the state property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getState() {
    return state;
  }

  /**
   * Sets the value of the state property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setState(String value) {
    this.state = value;
  }

}
