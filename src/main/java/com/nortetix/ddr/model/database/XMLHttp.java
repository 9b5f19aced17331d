/*
 * Binds an empty XMLHttp root element for JAXB; having no fields, it marshals with no attributes
 * or child elements.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "XMLHttp")
public class XMLHttp implements Serializable {

    /**
     * Fixed, so Java serialization does not derive a stream identifier from the class shape.
     */
    private final static long serialVersionUID = 1L;

}
