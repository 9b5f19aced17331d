/*
 * JAXB-bound description of one failure reported by the server. The binding reads and writes the
 * three fields directly, in propOrder order. fields is filled by adding to the list from
 * getFields, while message and statusCode are plain text with setters. Code in this package that
 * means the JDK class must write java.lang.Error in full.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Error complex type: one reason a record failed in a SaveResult, UpsertResult,
 * UndeleteResult or QuickActionTemplateResult. Inside this package the name hides java.lang.Error.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Error">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="fields" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="message" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="statusCode" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Error", propOrder = {
    "fields",
    "message",
    "statusCode"
})
public class Error {

    // The record's fields the error is about; empty when it concerns the whole record.
    protected List<String> fields;
    // Required but not nillable, so a null message is left out when marshalling rather than
    // written as nil.
    @XmlElement(required = true)
    protected String message;
    // Kept as text, so a code this client does not know still arrives intact.
    @XmlElement(required = true, nillable = true)
    protected String statusCode;

    public List<String> getFields() {
        // Never returns null; the list is created on first access and kept.
        if (fields == null) {
            fields = new ArrayList<String>();
        }
        return this.fields;
    }

    // Null until the binding or setMessage fills it.
    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getStatusCode() {
        return statusCode;
    }

    // No validation: any text is stored, and null is written as nil.
    public void setStatusCode(String value) {
        this.statusCode = value;
    }

}
