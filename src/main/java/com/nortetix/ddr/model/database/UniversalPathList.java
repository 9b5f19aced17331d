/*
 * Holds a UniversalPathList element's whole text content as one string, bound through JAXB field
 * access.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;

/**
 * A list of file paths held as the element text, one path per line. ScriptBuilder writes this
 * text without XML escaping, with carriage returns written as &amp;#13;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "UniversalPathList")
public class UniversalPathList implements Serializable {

    private final static long serialVersionUID = 1L;
    // Line breaks are kept inside the string; splitting it into paths is left to the caller.
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
