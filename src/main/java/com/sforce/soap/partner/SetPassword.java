/*
 * Request wrapper for setPassword: the proxy copies the userId and password arguments into these
 * fields and marshals them, userId first, as the setPassword root element. Both are required
 * strings with plain getters and setters.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="userId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="password" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "userId",
    "password"
})
@XmlRootElement(name = "setPassword")
public class SetPassword {

    // The user whose password is replaced. The Soap method that sends this declares
    // InvalidIdFault_Exception alongside InvalidNewPasswordFault_Exception.
    @XmlElement(required = true)
    protected String userId;
    // The new password, sent as given; the server applies its password policy to it.
    @XmlElement(required = true)
    protected String password;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    // Returns the password as the plain text that was set; this object keeps it as long as the
    // object is held.
    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

}
