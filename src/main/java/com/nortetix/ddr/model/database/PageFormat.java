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
 * Adds page-geometry attributes to the PlatformData child element inherited from the base class.
 * The base class content comes first. This class declares no elements of its own, so all its data
 * sits in attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PageFormat")
public class PageFormat extends PlatformData implements Serializable{

    private final static long serialVersionUID = 1L;
    /**
     * Orientation is kept as the raw attribute string, converted only through Adapter1. Nothing
     * here checks it against a set of allowed values.
     */
    @XmlAttribute(name = "PageOrientation", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String pageOrientation;
    /**
     * All seven numeric attributes share this pattern: schema type decimal, held as Float,
     * converted through Adapter3. Float keeps about seven significant digits, so 123456.789 is
     * stored as the nearest float, 123456.7890625, and long decimals may not round-trip exactly.
     */
    @XmlAttribute(name = "PaperBottom", required = true)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float paperBottom;
    /**
     * Fields are boxed, so a missing attribute yields null. Unboxing one to float without a check
     * throws NullPointerException.
     */
    @XmlAttribute(name = "PaperLeft", required = true)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float paperLeft;
    @XmlAttribute(name = "PaperRight", required = true)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float paperRight;
    @XmlAttribute(name = "PaperTop", required = true)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float paperTop;
    @XmlAttribute(name = "PrintableHeight", required = true)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float printableHeight;
    @XmlAttribute(name = "PrintableWidth", required = true)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float printableWidth;
    @XmlAttribute(name = "ScaleFactor", required = true)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float scaleFactor;

    /**
     * Gets the value of the pageOrientation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPageOrientation() {
        return pageOrientation;
    }

    /**
     * Sets the value of the pageOrientation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPageOrientation(String value) {
        this.pageOrientation = value;
    }

    /**
     * Gets the value of the paperBottom property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getPaperBottom() {
        return paperBottom;
    }

    /**
     * Sets the value of the paperBottom property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setPaperBottom(Float value) {
        this.paperBottom = value;
    }

    /**
     * Gets the value of the paperLeft property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getPaperLeft() {
        return paperLeft;
    }

    /**
     * Sets the value of the paperLeft property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setPaperLeft(Float value) {
        this.paperLeft = value;
    }

    /**
     * Gets the value of the paperRight property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getPaperRight() {
        return paperRight;
    }

    /**
     * Sets the value of the paperRight property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setPaperRight(Float value) {
        this.paperRight = value;
    }

    /**
     * Gets the value of the paperTop property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getPaperTop() {
        return paperTop;
    }

    /**
     * Sets the value of the paperTop property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setPaperTop(Float value) {
        this.paperTop = value;
    }

    /**
     * Gets the value of the printableHeight property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getPrintableHeight() {
        return printableHeight;
    }

    /**
     * Sets the value of the printableHeight property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setPrintableHeight(Float value) {
        this.printableHeight = value;
    }

    /**
     * Gets the value of the printableWidth property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getPrintableWidth() {
        return printableWidth;
    }

    /**
     * Sets the value of the printableWidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setPrintableWidth(Float value) {
        this.printableWidth = value;
    }

    /**
     * Gets the value of the scaleFactor property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Sets the value of the scaleFactor property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setScaleFactor(Float value) {
        this.scaleFactor = value;
    }

}
