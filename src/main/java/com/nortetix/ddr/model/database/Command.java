/*
 * Binds the id and name attributes of a Command element through JAXB field access; the accessors
 * only read and replace the fields. The id text goes through Adapter2 in both directions, and the
 * name is kept as plain text under the anySimpleType schema type.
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
 * The menu command a custom menu item runs, by id and name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Command")
public class Command implements Serializable {

    private static final long serialVersionUID = 1L;
    // The type is Integer, not int, so a missing id reads as null rather than 0.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;

    public Integer getId() {
        return id;
    }

    /**
     * A null id leaves the attribute out of the written element.
     */
    public void setId(Integer value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
