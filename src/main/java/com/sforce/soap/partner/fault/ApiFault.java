package com.sforce.soap.partner.fault;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A standard SOAP fault.
 * 
 * <p>
 * Java class for ApiFault complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ApiFault">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="exceptionCode" type="{urn:fault.partner.soap.sforce.com}ExceptionCode"/>
 *         &lt;element name="exceptionMessage" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApiFault", propOrder = {"exceptionCode", "exceptionMessage"})
@XmlSeeAlso({InvalidIdFault.class, UnexpectedErrorFault.class, InvalidQueryLocatorFault.class,
        LoginFault.class, InvalidNewPasswordFault.class, ApiQueryFault.class })
public class ApiFault {

  // Elements are written in propOrder sequence, code before message. Renaming a field means
  // updating propOrder to match.
  @XmlElement(required = true)
  protected ExceptionCode exceptionCode;
  // required only marks the generated schema. A null value is left out when marshalling, not
  // rejected.
  @XmlElement(required = true)
  protected String exceptionMessage;

  /**
   * Gets the value of the exceptionCode property.
   * 
   */
  public ExceptionCode getExceptionCode() {
    // May be null if the fault arrived without this element, because unmarshalling does not
    // validate unless a schema is set.
    return exceptionCode;
  }

  /**
   * Sets the value of the exceptionCode property.
   * 
   * @param value
   *            allowed object is {@link ExceptionCode }
   * 
   */
  public void setExceptionCode(ExceptionCode value) {
    this.exceptionCode = value;
  }

  /**
   * Gets the value of the exceptionMessage property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getExceptionMessage() {
    return exceptionMessage;
  }

  /**
   * Sets the value of the exceptionMessage property.
   * 
   * @param value
   *            allowed object is {@link String }
   * 
   */
  public void setExceptionMessage(String value) {
    this.exceptionMessage = value;
  }

}
