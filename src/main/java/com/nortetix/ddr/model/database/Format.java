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
 * CharacterStyle, DrawStyle and FieldBorders are written in that order, and all three are marked
 * required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "characterStyle",
    "drawStyle",
    "fieldBorders"
})
@XmlRootElement(name = "Format")
public class Format implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlElement(name = "CharacterStyle", required = true)
    protected CharacterStyle characterStyle;
    @XmlElement(name = "DrawStyle", required = true)
    protected DrawStyle drawStyle;
    // type = String.class declares the element content as text, and Adapter2 converts between that
    // text and the Integer field. Boxing keeps a missing element as null instead of 0.
    @XmlElement(name = "FieldBorders", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer fieldBorders;

    /**
     * Gets the value of the characterStyle property.
     *
     * @return possible object is {@link CharacterStyle }
     *
     */
    public CharacterStyle getCharacterStyle() {
        return characterStyle;
    }

    /**
     * Sets the value of the characterStyle property.
     *
     * @param value allowed object is {@link CharacterStyle }
     *
     */
    public void setCharacterStyle(CharacterStyle value) {
        this.characterStyle = value;
    }

    /**
     * Gets the value of the drawStyle property.
     *
     * @return possible object is {@link DrawStyle }
     *
     */
    public DrawStyle getDrawStyle() {
        return drawStyle;
    }

    /**
     * Sets the value of the drawStyle property.
     *
     * @param value allowed object is {@link DrawStyle }
     *
     */
    public void setDrawStyle(DrawStyle value) {
        this.drawStyle = value;
    }

    /**
     * Gets the value of the fieldBorders property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getFieldBorders() {
        return fieldBorders;
    }

    /**
     * Sets the value of the fieldBorders property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setFieldBorders(Integer value) {
        this.fieldBorders = value;
    }

}
