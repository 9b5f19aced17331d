package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "content"
})
@XmlRootElement(name = "ValueList")
public class ValueList implements Serializable {

    private final static long serialVersionUID = 1L;
    // Mixed content: text between child elements is kept as String entries, and each listed
    // element as an instance of its class, all in document order. Code reading this list must
    // handle both kinds, and whitespace-only strings may appear between elements.
    @XmlElementRefs({
            // A new child type needs an entry here, and its class must declare a matching root
            // element for the reference to resolve.
            @XmlElementRef(name = "Source", type = Source.class),
            @XmlElementRef(name = "Access", type = Access.class),
            @XmlElementRef(name = "SecondaryField", type = SecondaryField.class),
            @XmlElementRef(name = "CustomValues", type = CustomValues.class),
            @XmlElementRef(name = "PrimaryField", type = PrimaryField.class),
            @XmlElementRef(name = "External", type = External.class),
            @XmlElementRef(name = "ShowRelated", type = ShowRelated.class)
    })
    @XmlMixed
    protected List<Object> content;
    // Optional, so null when the attribute is absent. Adapter2 converts between the attribute text
    // and the Integer.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    // No adapter is applied, so the attribute text is kept as read, whitespace included.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String name;


    // JAXB needs this no-argument constructor to create the object while unmarshalling.
    public ValueList() {
        super();
    }

    /**
     * Gets the value of the content property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the content property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContent().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SecondaryField }
     * {@link Source }
     * {@link PrimaryField }
     * {@link CustomValues }
     * {@link Access }
     * {@link ShowRelated }
     * {@link External }
     *
     *
     */
    public List<Object> getContent() {
        // Created on first access so callers never receive null and can add items straight to the
        // returned list, which is the stored one.
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link Integer }
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is {@link Integer }
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }


}
