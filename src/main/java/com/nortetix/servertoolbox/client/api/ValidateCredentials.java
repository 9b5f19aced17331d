/*
 * JAXB request wrapper for validateCredentials, holding two optional strings that marshal as arg0
 * then arg1 in propOrder sequence. JAXB binds the protected fields directly, so the accessors
 * exist for Java code only and add no behaviour.
 */
package com.nortetix.servertoolbox.client.api;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for validateCredentials complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="validateCredentials">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="arg0" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="arg1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validateCredentials", propOrder = {
    "arg0",
    "arg1"
})
public class ValidateCredentials {

    // arg0 is the admin user name and arg1 its password; the call only checks them.
    protected String arg0;
    // Both fields start null. A null field produces no element when marshalled, as minOccurs 0
    // permits.
    protected String arg1;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArg0() {
        // Null until the field is set or filled from an incoming message that carries arg0.
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArg0(String value) {
        // No validation is done. The value, including null or an empty string, is stored as given.
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArg1() {
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArg1(String value) {
        // An empty password still yields an empty arg1 element, whereas null omits the element.
        this.arg1 = value;
    }

}
