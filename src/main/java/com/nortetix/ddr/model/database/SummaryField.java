/*
 * Binds the SummaryField element, a wrapper around one required Field child that JAXB reads and
 * writes through the field itself.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "field" })
@XmlRootElement(name = "SummaryField")
public class SummaryField implements Serializable {
    private static final long serialVersionUID = 1L;
    // Null until it is set or unmarshalled; the setter does no checking.
    @XmlElement(name = "Field", required = true)
    protected Field field;

    public SummaryField() 
    {        
    }

    public Field getField() 
    {
        return field;
    }

    public void setField(Field value) 
    {
        this.field = value;
    }
}
