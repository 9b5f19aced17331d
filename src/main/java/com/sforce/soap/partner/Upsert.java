/*
 * Request wrapper for upsert: the proxy copies externalIDFieldName and sObjects here and marshals
 * them in that order as the upsert root element. The field name is set once for the whole batch,
 * so every record in sObjects is matched on the same field.
 */
package com.sforce.soap.partner;

import com.sforce.soap.partner.sobject.SObject;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="externalIDFieldName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="sObjects" type="{urn:sobject.partner.soap.sforce.com}sObject" maxOccurs="unbounded" minOccurs="0"/>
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
    "externalIDFieldName",
    "sObjects"
})
@XmlRootElement(name = "upsert")
public class Upsert {

    // The field whose value matches each record to an existing one; "Id" matches by record id.
    @XmlElement(required = true)
    protected String externalIDFieldName;
    // Each record carries its own type and field values and is matched on externalIDFieldName; the
    // schema allows the list to be empty.
    protected List<SObject> sObjects;

    public String getExternalIDFieldName() {
        return externalIDFieldName;
    }

    public void setExternalIDFieldName(String value) {
        this.externalIDFieldName = value;
    }

    // No setter exists, so records are added to this returned list, which is the field itself.
    public List<SObject> getSObjects() {
        // Never returns null; the list is created on first access and kept.
        if (sObjects == null) {
            sObjects = new ArrayList<SObject>();
        }
        return this.sObjects;
    }

}
