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
 * Fields are bound directly, so the accessors below serve Java callers only. All ten values are
 * XML attributes, so element order plays no part in this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "NumFormat")
public class NumFormat implements Serializable{

    /**
     * Changing this number stops instances serialized with the current value from deserializing.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * required only shapes the generated schema; without schema validation a missing attribute
	 * leaves the field null. Each attribute takes its field name, such as "charStyle".
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer charStyle;

	/**
	 * currencySymbol, negativeColor, falseString and trueString each pass through their own
	 * adapter class, so changing one of those adapters affects only that attribute.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter19.class)
	@XmlSchemaType(name = "anySimpleType")
    protected String currencySymbol;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer decimalDigits;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer decimalPoint;

	/**
	 * The schema declares NCName for falseString and trueString, while currencySymbol and
	 * negativeColor accept anySimpleType.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter20.class)
	@XmlSchemaType(name = "NCName")
    protected String falseString;

	/**
	 * The integers are boxed, so any of them can be null; unboxing one read from a document that
	 * lacks the attribute throws NullPointerException.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer flags;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter21.class)
	@XmlSchemaType(name = "anySimpleType")
    protected String negativeColor;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer negativeStyle;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer thousandsSep;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter22.class)
	@XmlSchemaType(name = "NCName")
    protected String trueString;

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getCharStyle() {
        // Returns null rather than zero when the attribute was absent.
        return charStyle;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setCharStyle(Integer value) {
        this.charStyle = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setCurrencySymbol(String value) {
        this.currencySymbol = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setDecimalDigits(Integer value) {
        this.decimalDigits = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getDecimalPoint() {
        return decimalPoint;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setDecimalPoint(Integer value) {
        this.decimalPoint = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getFalseString() {
        return falseString;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setFalseString(String value) {
        this.falseString = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getFlags() {
        return flags;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setFlags(Integer value) {
        this.flags = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getNegativeColor() {
        return negativeColor;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setNegativeColor(String value) {
        this.negativeColor = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getNegativeStyle() {
        return negativeStyle;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setNegativeStyle(Integer value) {
        this.negativeStyle = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getThousandsSep() {
        return thousandsSep;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setThousandsSep(Integer value) {
        this.thousandsSep = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getTrueString() {
        return trueString;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setTrueString(String value) {
        this.trueString = value;
    }

}
