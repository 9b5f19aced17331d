/*
 * Request wrapper for the retrieve call: the Soap proxy copies its fieldList, sObjectType and ids
 * arguments into these fields and marshals the object as the retrieve root element. The type is
 * anonymous and carries XmlRootElement, so it travels as that element itself rather than under a
 * named type. Fields are bound directly and written in propOrder, so renaming a field or
 * reordering the list changes the message.
 */
package com.sforce.soap.partner;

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
 *         &lt;element name="fieldList" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="sObjectType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ids" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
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
    "fieldList",
    "sObjectType",
    "ids"
})
@XmlRootElement(name = "retrieve")
public class Retrieve {

    // A comma separated list of field names, read from every record of sObjectType named in ids.
    @XmlElement(required = true)
    protected String fieldList;
    // Required, like fieldList; together with the ids it decides which records are read.
    @XmlElement(required = true)
    protected String sObjectType;
    // May stay empty: the schema gives ids minOccurs 0, so an empty list writes no ids elements at
    // all.
    protected List<String> ids;

    public String getFieldList() {
        return fieldList;
    }

    public void setFieldList(String value) {
        this.fieldList = value;
    }

    public String getSObjectType() {
        return sObjectType;
    }

    public void setSObjectType(String value) {
        this.sObjectType = value;
    }

    // Ids are added through the returned list, since there is no setter and the list returned is
    // the field itself.
    public List<String> getIds() {
        // Never returns null; the list is created on first access and kept.
        if (ids == null) {
            ids = new ArrayList<String>();
        }
        return this.ids;
    }

}
