package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * All five elements are required in the schema, but nothing here enforces that; after parsing an
 * incomplete document, any getter may return null. Output order follows propOrder: Type, Style,
 * Appearance, Scheme, Background.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "type",
        "style",
        "appearance",
        "scheme",
        "background"
})
@XmlRootElement(name = "Visual")
public class Visual implements Serializable {

    private final static long serialVersionUID = 1L;
    // Type and Scheme go through Adapter4, while Appearance uses CollapsedStringAdapter, so their
    // text is handled differently.
    @XmlElement(name = "Type", required = true)
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String type;
    @XmlElement(name = "Style", required = true)
    protected Style style;
    // Trimmed and inner whitespace collapsed on read, so " a  b " becomes "a b".
    @XmlElement(name = "Appearance", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String appearance;
    @XmlElement(name = "Scheme", required = true)
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String scheme;
    @XmlElement(name = "Background", required = true)
    protected Background background;


    // JAXB needs this no-argument constructor to create the object while unmarshalling.
    public Visual() {
        super();
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is {@link String }
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is {@link String }
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the style property.
     *
     * @return possible object is {@link Style }
     */
    public Style getStyle() {
        return style;
    }

    /**
     * Sets the value of the style property.
     *
     * @param value allowed object is {@link Style }
     */
    public void setStyle(Style value) {
        this.style = value;
    }

    /**
     * Gets the value of the appearance property.
     *
     * @return possible object is {@link String }
     */
    public String getAppearance() {
        return appearance;
    }

    /**
     * Sets the value of the appearance property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAppearance(String value) {
        this.appearance = value;
    }

    /**
     * Gets the value of the scheme property.
     *
     * @return possible object is {@link String }
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     *
     * @param value allowed object is {@link String }
     */
    public void setScheme(String value) {
        this.scheme = value;
    }

    /**
     * Gets the value of the background property.
     *
     * @return possible object is {@link Background }
     */
    public Background getBackground() {
        return background;
    }

    /**
     * Sets the value of the background property.
     *
     * @param value allowed object is {@link Background }
     */
    public void setBackground(Background value) {
        this.background = value;
    }

}
