/*
 * Binds a Zoom element whose only content is its value attribute, which is converted through
 * Adapter1 on read and write.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * The zoom level of a Set Zoom Level step, held as the text of its value attribute like the
 * WindowState and Window values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Zoom")
public class Zoom implements Serializable {

    private final static long serialVersionUID = 1L;
    /**
     * The NCName schema type marks the attribute as name-like text, yet the field stays a plain
     * String.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String value;

    public String getValue() {
        return value;
    }

    /**
     * Any string, or null, is stored as given.
     */
    public void setValue(String value) {
        this.value = value;
    }

}
