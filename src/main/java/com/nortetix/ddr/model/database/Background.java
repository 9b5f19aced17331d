package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Children are written as Style, GradientType, GradientProperty, ColorList. Only Style and
 * ColorList are required, so the two gradient fields are null whenever those elements are absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "style",
    "gradientType",
    "gradientProperty",
    "colorList"
})
@XmlRootElement(name = "Background")
public class Background 
    implements Serializable
{

	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Style", required = true)
    protected Style style;
    // Both gradient values are element text, not attributes. GradientType goes through Adapter1
    // and GradientProperty through Adapter4, so changing one adapter does not affect the other
    // field.
    @XmlElement(name = "GradientType")
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String gradientType;
    @XmlElement(name = "GradientProperty")
    @XmlJavaTypeAdapter(Adapter4 .class)
    protected String gradientProperty;
    // Output order comes from the propOrder list, not from the order of these field declarations.
    @XmlElement(name = "ColorList", required = true)
    protected ColorList colorList;

    /**
     * Gets the value of the style property.
     * 
     * @return
     *     possible object is
     *     {@link Style }
     *     
     */
    public Style getStyle() {
        return style;
    }

    /**
     * Sets the value of the style property.
     * 
     * @param value
     *     allowed object is
     *     {@link Style }
     *     
     */
    public void setStyle(Style value) {
        this.style = value;
    }

    /**
     * Gets the value of the gradientType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGradientType() {
        return gradientType;
    }

    /**
     * Sets the value of the gradientType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGradientType(String value) {
        this.gradientType = value;
    }

    /**
     * Gets the value of the gradientProperty property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGradientProperty() {
        return gradientProperty;
    }

    /**
     * Sets the value of the gradientProperty property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGradientProperty(String value) {
        this.gradientProperty = value;
    }

    /**
     * Gets the value of the colorList property.
     * 
     * @return
     *     possible object is
     *     {@link ColorList }
     *     
     */
    public ColorList getColorList() {
        return colorList;
    }

    /**
     * Sets the value of the colorList property.
     * 
     * @param value
     *     allowed object is
     *     {@link ColorList }
     *     
     */
    public void setColorList(ColorList value) {
        this.colorList = value;
    }

}
