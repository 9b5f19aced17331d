/*
 * Wraps one found record so that a search result can list them; JAXB reads and writes the single
 * record field directly.
 */
package com.sforce.soap.partner;

import com.sforce.soap.partner.sobject.SObject;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SearchRecord complex type: one record a search found.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SearchRecord">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="record" type="{urn:sobject.partner.soap.sforce.com}sObject"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchRecord", propOrder = {
    "record"
})
public class SearchRecord {

    // Required in the schema; its type comes from the sobject namespace rather than this package's
    // namespace, as the schema fragment shows.
    @XmlElement(required = true)
    protected SObject record;

    // Null until it is set or unmarshalled.
    public SObject getRecord() {
        return record;
    }

    public void setRecord(SObject value) {
        this.record = value;
    }

}
