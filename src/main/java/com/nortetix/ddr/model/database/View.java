package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Every part is optional: both child elements and all four attributes may be absent and then read
 * as null. No constructor is declared; JAXB relies on the implicit no-argument one, which another
 * constructor would remove.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "calculation",
        "displayCalculation"
})
@XmlRootElement(name = "View")
public class View implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;
    // CollapsedStringAdapter trims the text and folds inner whitespace runs to one space, so "
    // 150 " is read as "150". Values set from code are stored unchanged.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String magnification;
    // pageLayout, show and value go through Adapter1 instead of CollapsedStringAdapter, so
    // switching one adapter does not affect the others.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String pageLayout;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String show;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String value;

    /**
     * Gets the value of the calculation property.
     *
     * @return possible object is {@link Calculation }
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Sets the value of the calculation property.
     *
     * @param value allowed object is {@link Calculation }
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * Gets the value of the displayCalculation property.
     *
     * @return possible object is {@link DisplayCalculation }
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * Sets the value of the displayCalculation property.
     *
     * @param value allowed object is {@link DisplayCalculation }
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

    /**
     * Gets the value of the magnification property.
     *
     * @return possible object is {@link String }
     */
    public String getMagnification() {
        return magnification;
    }

    /**
     * Sets the value of the magnification property.
     *
     * @param value allowed object is {@link String }
     */
    public void setMagnification(String value) {
        this.magnification = value;
    }

    /**
     * Gets the value of the pageLayout property.
     *
     * @return possible object is {@link String }
     */
    public String getPageLayout() {
        return pageLayout;
    }

    /**
     * Sets the value of the pageLayout property.
     *
     * @param value allowed object is {@link String }
     */
    public void setPageLayout(String value) {
        this.pageLayout = value;
    }

    /**
     * Gets the value of the show property.
     *
     * @return possible object is {@link String }
     */
    public String getShow() {
        return show;
    }

    /**
     * Sets the value of the show property.
     *
     * @param value allowed object is {@link String }
     */
    public void setShow(String value) {
        this.show = value;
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
        // this. is required because the parameter shadows the field named value.
        this.value = value;
    }

}
