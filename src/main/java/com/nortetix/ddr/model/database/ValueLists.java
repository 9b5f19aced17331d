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

/**
 * Both attributes are required in the schema, while the ValueListList child is optional.
 * getValueListList can therefore return null even for a document that passes validation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "valueListList"
})
@XmlRootElement(name = "ValueLists")
public class ValueLists implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "ValueListList")
    protected ValueListList valueListList;
    // Both attributes are held as strings through Adapter1. The setters accept any text without
    // checking NCName form, and an attribute missing from the input reads as null.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String allowCreation;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String value;


    // JAXB needs this no-argument constructor to create the object while unmarshalling.
    public ValueLists() {
        super();
    }

    /**
     * Gets the value of the valueListList property.
     *
     * @return possible object is {@link ValueListList }
     */
    public ValueListList getValueListList() {
        return valueListList;
    }

    /**
     * Sets the value of the valueListList property.
     *
     * @param value allowed object is {@link ValueListList }
     */
    public void setValueListList(ValueListList value) {
        this.valueListList = value;
    }

    /**
     * Gets the value of the allowCreation property.
     *
     * @return possible object is {@link String }
     */
    public String getAllowCreation() {
        return allowCreation;
    }

    /**
     * Sets the value of the allowCreation property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAllowCreation(String value) {
        this.allowCreation = value;
    }

    /**
     * Gets the value of the value property.
     *
     * @return possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        // this. is needed because the parameter shadows the field of the same name; without it the
        // assignment would change nothing.
        this.value = value;
    }

}
