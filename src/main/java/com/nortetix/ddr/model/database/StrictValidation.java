/*
 * JAXB-bound holder for the StrictValidation element, which carries only one required value
 * attribute. Because of field access, JAXB reads and writes the value field directly, and the
 * getter and setter serve Java callers.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "StrictValidation")
public class StrictValidation implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The attribute text passes through Adapter1 in both directions. The setter does not enforce
     * required, so the value can still be null.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String value;

    public StrictValidation() 
    {        
    }

    public String getValue() 
    {
        return value;
    }

    public void setValue(String value) 
    {
        this.value = value;
    }
}
