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
 * Anonymous type holding attributes only. Attributes have no order in XML, so no propOrder is
 * needed. Every attribute name comes from its field name, so renaming a field changes the XML it
 * reads and writes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TimeFormat")
public class TimeFormat implements Serializable
{

	/**
	 * Fixed so serialized instances stay readable across recompiles. Change it only when the field
	 * set changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * amString goes through Adapter23 while pmString goes through Adapter24. Keep each field
	 * paired with its own adapter when editing either one.
	 */
	@XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter23 .class)
    @XmlSchemaType(name = "NCName")
    protected String amString;
    /**
     * No adapter here, so the attribute text is stored exactly as read, typed only as
     * anySimpleType.
     */
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String ampmString;
    /**
     * Like the other integer attributes, this is converted through Adapter2. It is null when the
     * attribute is absent, because required is not enforced during unmarshalling without a schema.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer charStyle;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer flags;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer hourStyle;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer minsecStyle;
    /**
     * Converted through Adapter24, unlike amString. The value is null when the attribute is
     * absent.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter24 .class)
    @XmlSchemaType(name = "NCName")
    protected String pmString;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer separator;

    /**
     * Gets the value of the amString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAmString() {
        return amString;
    }

    /**
     * Sets the value of the amString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAmString(String value) {
        this.amString = value;
    }

    /**
     * Gets the value of the ampmString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAmpmString() {
        return ampmString;
    }

    /**
     * Sets the value of the ampmString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAmpmString(String value) {
        this.ampmString = value;
    }

    /**
     * Gets the value of the charStyle property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getCharStyle() {
        return charStyle;
    }

    /**
     * Sets the value of the charStyle property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setCharStyle(Integer value) {
        this.charStyle = value;
    }

    /**
     * Gets the value of the flags property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getFlags() {
        return flags;
    }

    /**
     * Sets the value of the flags property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setFlags(Integer value) {
        this.flags = value;
    }

    /**
     * Gets the value of the hourStyle property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getHourStyle() {
        return hourStyle;
    }

    /**
     * Sets the value of the hourStyle property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setHourStyle(Integer value) {
        this.hourStyle = value;
    }

    /**
     * Gets the value of the minsecStyle property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMinsecStyle() {
        return minsecStyle;
    }

    /**
     * Sets the value of the minsecStyle property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMinsecStyle(Integer value) {
        this.minsecStyle = value;
    }

    /**
     * Gets the value of the pmString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPmString() {
        return pmString;
    }

    /**
     * Sets the value of the pmString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPmString(String value) {
        this.pmString = value;
    }

    /**
     * Gets the value of the separator property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getSeparator() {
        return separator;
    }

    /**
     * Sets the value of the separator property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setSeparator(Integer value) {
        this.separator = value;
    }
}
