/*
 * Keeps a CustomStyles element's content opaque, as a mixed list that JAXB fills on read and
 * writes back on output.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The custom styles of a text object's Styles, next to its LocalCSS. Nothing here reads them, so
 * the content is kept as read (text and DOM elements) and written back unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "content" })
public class CustomStyles implements Serializable {

    private static final long serialVersionUID = 1L;
    // Because XmlAnyElement is not lax, even child elements whose names match model classes stay
    // DOM Elements.
    @XmlAnyElement
    @XmlMixed
    protected List<Object> content;

    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        // Edits to this list change what is written back.
        return content;
    }

}
