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
 * Binds the TextObj element. With field access JAXB reads and writes the fields directly, so the
 * getters and setters below play no part in the XML. propOrder lists Java field names, not element
 * names. Renaming a field without updating propOrder makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "extendedAttributes",
    "styles",
    "characterStyleVector",
    "paragraphStyleVector",
    "fieldList"
})
@XmlRootElement(name = "TextObj")
public class TextObj implements Serializable
{

	// Fixed so serialized instances stay readable across recompiles. Change it only when the field
	// set changes in a way old serialized data can't follow.
	private static final long serialVersionUID = 1L;
	
	// required only shapes a generated schema. Without a schema set on the unmarshaller a missing
	// element is not rejected, so this and the other required fields can still be null.
	@XmlElement(name = "CharacterStyleVector", required = true)
    protected CharacterStyleVector characterStyleVector;
    @XmlElement(name = "ParagraphStyleVector", required = true)
    protected ParagraphStyleVector paragraphStyleVector;
    @XmlElement(name = "FieldList")
    protected FieldList fieldList;
    // No name is given, so the XML attribute name comes from the field name, and renaming the
    // field renames the attribute. Text is converted to Integer through Adapter2. The value is
    // null when the attribute is absent.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer flags;
    // Optional attribute, null when absent. Callers must check for null before unboxing to int.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer tableViewVisibility;
    // Declared after the other elements but written first, because propOrder, not declaration
    // order, decides the element sequence on output.
    @XmlElement(name = "ExtendedAttributes", required = true)
    protected ExtendedAttributes extendedAttributes;
    @XmlElement(name = "Styles", required = true)
    protected Styles styles;

    /**
     * Gets the value of the extendedAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link ExtendedAttributes }
     *     
     */
    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    /**
     * Sets the value of the extendedAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExtendedAttributes }
     *     
     */
    public void setExtendedAttributes(ExtendedAttributes value) {
        this.extendedAttributes = value;
    }

    /**
     * Gets the value of the styles property.
     * 
     * @return
     *     possible object is
     *     {@link Styles }
     *     
     */
    public Styles getStyles() {
        return styles;
    }

    /**
     * Sets the value of the styles property.
     * 
     * @param value
     *     allowed object is
     *     {@link Styles }
     *     
     */
    public void setStyles(Styles value) {
        this.styles = value;
    }

    /**
     * Gets the value of the characterStyleVector property.
     * 
     * @return
     *     possible object is
     *     {@link CharacterStyleVector }
     *     
     */
    public CharacterStyleVector getCharacterStyleVector() {
        return characterStyleVector;
    }

    /**
     * Sets the value of the characterStyleVector property.
     * 
     * @param value
     *     allowed object is
     *     {@link CharacterStyleVector }
     *     
     */
    public void setCharacterStyleVector(CharacterStyleVector value) {
        this.characterStyleVector = value;
    }

    /**
     * Gets the value of the paragraphStyleVector property.
     * 
     * @return
     *     possible object is
     *     {@link ParagraphStyleVector }
     *     
     */
    public ParagraphStyleVector getParagraphStyleVector() {
        return paragraphStyleVector;
    }

    /**
     * Sets the value of the paragraphStyleVector property.
     * 
     * @param value
     *     allowed object is
     *     {@link ParagraphStyleVector }
     *     
     */
    public void setParagraphStyleVector(ParagraphStyleVector value) {
        this.paragraphStyleVector = value;
    }

    /**
     * Gets the value of the fieldList property.
     * 
     * @return
     *     possible object is
     *     {@link FieldList }
     *     
     */
    public FieldList getFieldList() {
        return fieldList;
    }

    /**
     * Sets the value of the fieldList property.
     * 
     * @param value
     *     allowed object is
     *     {@link FieldList }
     *     
     */
    public void setFieldList(FieldList value) {
        this.fieldList = value;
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
     * Gets the value of the tableViewVisibility property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTableViewVisibility() {
        return tableViewVisibility;
    }

    /**
     * Sets the value of the tableViewVisibility property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTableViewVisibility(Integer value) {
        this.tableViewVisibility = value;
    }
}
