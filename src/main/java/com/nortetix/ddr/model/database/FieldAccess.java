/*
 * Binds the FieldAccess element: an optional FieldList child and a required value attribute
 * converted from its NCName text by Adapter1; the accessors are plain gets and sets with no
 * validation.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fieldList"
})
@XmlRootElement(name = "FieldAccess")
public class FieldAccess implements Serializable {

	private static final long serialVersionUID = 1L;

	// Optional child, so getFieldList returns null when the XML has none; callers must check
	// before reading its fields.
	@XmlElement(name = "FieldList")
    protected FieldList fieldList;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String value;

    public FieldList getFieldList() {
        return fieldList;
    }

    public void setFieldList(FieldList value) {
        this.fieldList = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
