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
 * NumberFrom is always written before PageRange, as propOrder requires. PageRange is optional and
 * stays null when absent, so readers must check it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "numberFrom",
    "pageRange"
})
@XmlRootElement(name = "Pages")
public class Pages implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "NumberFrom", required = true)
    protected NumberFrom numberFrom;
    @XmlElement(name = "PageRange")
    protected PageRange pageRange;
    // The all-pages choice is held as a string from the AllPages attribute, not as a boolean, and
    // its value is whatever Adapter1 yields. Nothing here ties it to whether pageRange is set.
    @XmlAttribute(name = "AllPages", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String allPages;

    /**
     * Gets the value of the numberFrom property.
     * 
     * @return
     *     possible object is
     *     {@link NumberFrom }
     *     
     */
    public NumberFrom getNumberFrom() {
        return numberFrom;
    }

    /**
     * Sets the value of the numberFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@link NumberFrom }
     *     
     */
    public void setNumberFrom(NumberFrom value) {
        this.numberFrom = value;
    }

    /**
     * Gets the value of the pageRange property.
     * 
     * @return
     *     possible object is
     *     {@link PageRange }
     *     
     */
    public PageRange getPageRange() {
        return pageRange;
    }

    /**
     * Sets the value of the pageRange property.
     * 
     * @param value
     *     allowed object is
     *     {@link PageRange }
     *     
     */
    public void setPageRange(PageRange value) {
        this.pageRange = value;
    }

    /**
     * Gets the value of the allPages property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllPages() {
        return allPages;
    }

    /**
     * Sets the value of the allPages property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllPages(String value) {
        this.allPages = value;
    }

}
