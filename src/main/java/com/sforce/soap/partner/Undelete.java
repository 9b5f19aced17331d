/*
 * Request wrapper for the undelete call: the proxy copies the ids argument here and marshals the
 * object as the undelete root element. The ids list is the only body content.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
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
    "ids"
})
@XmlRootElement(name = "undelete")
public class Undelete {

    // Ids of deleted records to bring back; each gets one UndeleteResult, in this order.
    protected List<String> ids;

    // Callers add to the returned list, which is the field itself, because there is no setter. An
    // empty list is allowed by minOccurs 0 and marshals as an undelete element with no children.
    public List<String> getIds() {
        // Never returns null; the list is created on first access and kept.
        if (ids == null) {
            ids = new ArrayList<String>();
        }
        return this.ids;
    }

}
