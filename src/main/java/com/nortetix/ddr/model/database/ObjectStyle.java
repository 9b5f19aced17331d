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
 * The seven child elements are written in propOrder sequence, so reordering this list changes the
 * XML output. Every element field must appear in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "characterStyle",
    "paragraphStyle",
    "numFormat",
    "dateFormat",
    "timeFormat",
    "drawStyle",
    "altLineStyle"
})
@XmlRootElement(name = "ObjectStyle")
public class ObjectStyle implements Serializable{

    // Changing this value breaks deserialization of instances serialized with the current one.
    private static final long serialVersionUID = 1L;

	// Each child element name is set explicitly, so renaming a Java field leaves the XML
	// unchanged. The attributes below behave differently.
	@XmlElement(name = "CharacterStyle", required = true)
    protected CharacterStyle characterStyle;

	@XmlElement(name = "ParagraphStyle", required = true)
    protected ParagraphStyle paragraphStyle;

	@XmlElement(name = "NumFormat", required = true)
    protected NumFormat numFormat;

	@XmlElement(name = "DateFormat", required = true)
    protected DateFormat dateFormat;

	@XmlElement(name = "TimeFormat", required = true)
    protected TimeFormat timeFormat;

	@XmlElement(name = "DrawStyle", required = true)
    protected DrawStyle drawStyle;

	@XmlElement(name = "AltLineStyle", required = true)
    protected AltLineStyle altLineStyle;

	// Attribute names come from field names (fieldBorders, fontHeight, graphicFormat, id), so
	// renaming one of these fields renames its attribute.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer fieldBorders;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer fontHeight;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer graphicFormat;

	// Boxed Integer: null when the attribute is missing, and unboxing it then throws
	// NullPointerException.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer id;

    // Returns whatever was bound. JAXB sets the field directly and never calls setCharacterStyle.
    public CharacterStyle getCharacterStyle() {
        return characterStyle;
    }

    public void setCharacterStyle(CharacterStyle value) {
        this.characterStyle = value;
    }

    public ParagraphStyle getParagraphStyle() {
        return paragraphStyle;
    }

    public void setParagraphStyle(ParagraphStyle value) {
        this.paragraphStyle = value;
    }

    // NumFormat is also declared as a root element, so it can be read on its own or nested here.
    public NumFormat getNumFormat() {
        return numFormat;
    }

    public void setNumFormat(NumFormat value) {
        this.numFormat = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link DateFormat }
     */
    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormat value) {
        this.dateFormat = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link TimeFormat}
     */
    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link TimeFormat}
     */
    public void setTimeFormat(TimeFormat value) {
        this.timeFormat = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link DrawStyle}
     */
    public DrawStyle getDrawStyle() {
        return drawStyle;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link DrawStyle}
     */
    public void setDrawStyle(DrawStyle value) {
        this.drawStyle = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link AltLineStyle}
     */
    public AltLineStyle getAltLineStyle() {
        return altLineStyle;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link AltLineStyle}
     */
    public void setAltLineStyle(AltLineStyle value) {
        this.altLineStyle = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getFieldBorders() {
        return fieldBorders;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setFieldBorders(Integer value) {
        this.fieldBorders = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getFontHeight() {
        return fontHeight;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setFontHeight(Integer value) {
        this.fontHeight = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getGraphicFormat() {
        return graphicFormat;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setGraphicFormat(Integer value) {
        this.graphicFormat = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getId() {
        // Null when the id attribute was missing, even though it is marked required.
        return id;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setId(Integer value) {
        this.id = value;
    }

}
