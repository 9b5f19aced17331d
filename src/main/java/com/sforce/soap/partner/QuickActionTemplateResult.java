/*
 * Holds one entry returned by retrieveQuickActionTemplates: the context id it was computed for,
 * any errors, the prefilled record and a success flag. JAXB reads and writes the four fields
 * directly, in the order contextId, errors, sObject, success, so the propOrder list and the schema
 * sequence must change together. The errors list has no setter; the list that getErrors returns is
 * the field itself, and callers add to it.
 */
package com.sforce.soap.partner;

import com.sforce.soap.partner.sobject.SObject;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for QuickActionTemplateResult complex type: the record a quick action would start
 * from, its fields filled with the action's default values for the given context record.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="QuickActionTemplateResult">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="contextId" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="errors" type="{urn:partner.soap.sforce.com}Error" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="sObject" type="{urn:sobject.partner.soap.sforce.com}sObject" nillable="true"/>
 *         &lt;element name="success" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QuickActionTemplateResult", propOrder = {
    "contextId",
    "errors",
    "sObject",
    "success"
})
public class QuickActionTemplateResult {

    // Being nillable, a null context id is written as an xsi:nil element instead of being left
    // out, so the element is always present in the sequence.
    @XmlElement(required = true, nillable = true)
    protected String contextId;
    // The partner Error bean of this package, as in SaveResult.
    protected List<Error> errors;
    // Null (xsi:nil) when the action could not be found.
    @XmlElement(required = true, nillable = true)
    protected SObject sObject;
    // A primitive: reads false when the element is absent.
    protected boolean success;

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String value) {
        this.contextId = value;
    }

    // No setter exists: add errors to the returned list. Changes to it show up when the object is
    // marshalled.
    public List<Error> getErrors() {
        // Never returns null; the list is created on first access and kept.
        if (errors == null) {
            errors = new ArrayList<Error>();
        }
        return this.errors;
    }

    public SObject getSObject() {
        return sObject;
    }

    public void setSObject(SObject value) {
        this.sObject = value;
    }

    // Because success is a primitive, false is also what a freshly constructed result reports
    // before anything sets it.
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean value) {
        this.success = value;
    }

}
