package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>
 * Specifies a text font
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "Font-family")
public class FontFamily implements Serializable {

    // The root element name Font-family contains a hyphen and comes only from XmlRootElement, not
    // from the class name.
    private static final long serialVersionUID = 1L;
    // Bound to the element's text body. A class with an XmlValue field may have only attributes
    // besides it, so child elements cannot be added here.
    @XmlValue
    protected String content;
    // codeSet uses Adapter13, a separate adapter from the Adapter1 used by most name-like
    // attributes.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter13.class)
    @XmlSchemaType(name = "NCName")
    protected String codeSet;
    // fontId is boxed so that a missing attribute stays null rather than reading as 0. Conversion
    // from the attribute text goes through Adapter2.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer fontId;

    /**
     * Gets the value of the content property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * Gets the value of the codeSet property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getCodeSet() {
        return codeSet;
    }

    /**
     * Sets the value of the codeSet property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setCodeSet(String value) {
        this.codeSet = value;
    }

    /**
     * Gets the value of the fontId property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getFontId() {
        return fontId;
    }

    /**
     * Sets the value of the fontId property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setFontId(Integer value) {
        this.fontId = value;
    }

}
