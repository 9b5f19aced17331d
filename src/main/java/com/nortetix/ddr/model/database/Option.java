/*
 * Maps an Option XML element with a single required state attribute, converted by Adapter1 in both
 * directions, to a serializable object.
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
@XmlRootElement(name = "Option")
public class Option implements Serializable{

    private static final long serialVersionUID = 1L;

	/**
	 * The annotations sit on the field because of field access. The NCName schema type shapes
	 * generated schemas but is not checked when unmarshalling without validation.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String state;

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getState() {
        return state;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setState(String value) {
        this.state = value;
    }

}
