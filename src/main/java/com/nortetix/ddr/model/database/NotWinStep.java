/*
 * Maps a NotWinStep XML element with one required state attribute to a serializable Java object,
 * passing the attribute through Adapter1 when marshalling and unmarshalling.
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
@XmlRootElement(name = "NotWinStep")
public class NotWinStep implements Serializable{

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Field access means JAXB reads and writes this field directly, so logic added to the
	 * accessors below does not run during XML binding.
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
