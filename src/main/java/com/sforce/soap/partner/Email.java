/*
 * JAXB-bound data class for one outgoing message. Field access is used, so the binding reads and
 * writes the protected fields directly, and propOrder fixes the order of their elements in XML.
 * The recipient list has no setter: callers add to the list returned by getToAddresses, and a list
 * that was never created is written as no toAddresses elements.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Email complex type: one message handed to sendEmail.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Email">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="toAddresses" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="subject" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="plainTextBody" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Email", propOrder = {
    "toAddresses",
    "subject",
    "plainTextBody"
})
public class Email {

    // Zero or more recipients, each written as its own toAddresses element.
    protected List<String> toAddresses;
    // Being both required and nillable, the element is always written; a null subject goes out as
    // xsi:nil.
    @XmlElement(required = true, nillable = true)
    protected String subject;
    @XmlElement(required = true, nillable = true)
    protected String plainTextBody;

    public List<String> getToAddresses() {
        // Never returns null; the list is created on first access and kept.
        if (toAddresses == null) {
            toAddresses = new ArrayList<String>();
        }
        return this.toAddresses;
    }

    public String getSubject() {
        return subject;
    }

    // No check is made; null is accepted and sent as nil.
    public void setSubject(String value) {
        this.subject = value;
    }

    public String getPlainTextBody() {
        return plainTextBody;
    }

    // Like subject, the body may be null and is then sent as nil rather than left out.
    public void setPlainTextBody(String value) {
        this.plainTextBody = value;
    }

}
