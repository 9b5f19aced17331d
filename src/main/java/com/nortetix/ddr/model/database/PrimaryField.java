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
 * Fields are bound directly, so JAXB never goes through the getters and setters. Logic added to
 * them will not run on unmarshal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"field"})
@XmlRootElement(name = "PrimaryField")
public class PrimaryField implements Serializable {

    // Changing this value stops instances serialized with the old value from being read back.
    private final static long serialVersionUID = 1L;

    // Nothing in the class checks the required flag, so a missing Field element leaves this null.
    @XmlElement(name = "Field", required = true)
    protected Field field;
    // No attribute name is given, so the XML names are the field names. Renaming resortLanguage,
    // show or sort changes the XML.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String resortLanguage;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String show;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String sort;

    /**
     * Gets the value of the field property.
     * 
     * @return
     * possible object is
     * {@link Field }
     *     
     */
    public Field getField() {
        return field;
    }

    /**
     * Sets the value of the field property.
     * 
     * @param value
     * allowed object is
     * {@link Field }
     *     
     */
    public void setField(Field value) {
        this.field = value;
    }

    /**
     * Gets the value of the resortLanguage property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getResortLanguage() {
        return resortLanguage;
    }

    /**
     * Sets the value of the resortLanguage property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setResortLanguage(String value) {
        this.resortLanguage = value;
    }

    /**
     * Gets the value of the show property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getShow() {
        return show;
    }

    /**
     * Sets the value of the show property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setShow(String value) {
        this.show = value;
    }

    /**
     * Gets the value of the sort property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getSort() {
        return sort;
    }

    /**
     * Sets the value of the sort property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setSort(String value) {
        this.sort = value;
    }

}
