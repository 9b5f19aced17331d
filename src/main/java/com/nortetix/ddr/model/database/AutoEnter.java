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
 * Every child element and attribute is optional, so any combination, including none at all, is
 * valid input, and every getter may return null. Elements are written in propOrder order: Serial,
 * ConstantData, Lookup, Calculation, DisplayCalculation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "serial",
    "constantData",
    "lookup",
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "AutoEnter")
public class AutoEnter 
    implements Serializable
{

	// Changing this value makes instances serialized earlier fail to deserialize with an
	// InvalidClassException.
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Serial")
    protected Serial serial;
    // ConstantData is element text passed through Adapter4. It is separate from the constant
    // attribute, which goes through Adapter1, so the two can hold different values.
    @XmlElement(name = "ConstantData")
    @XmlJavaTypeAdapter(Adapter4 .class)
    protected String constantData;
    // Lookup, Calculation and DisplayCalculation are elements. The attributes named lookup and
    // calculation are separate fields, so setting one does not set the other.
    @XmlElement(name = "Lookup")
    protected Lookup lookup;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;
    // The attributes below are all kept as strings through Adapter1, not parsed to booleans.
    // Callers compare the text, and an absent attribute reads as null.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String allowEditing;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String alwaysEvaluate;
    // Java cannot hold two fields named calculation, so the attribute of that name lives in
    // xcalculation. The explicit name keeps the XML attribute called calculation. Dropping it
    // would change the attribute name to xcalculation.
    @XmlAttribute(name = "calculation")
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String xcalculation;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String constant;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String furigana;
    // This is the same split as calculation: the Lookup element uses lookup, and the lookup
    // attribute is held in xlookup under an explicit XML name.
    @XmlAttribute(name = "lookup")
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String xlookup;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String overwriteExistingValue;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String value;

    /**
     * Gets the value of the serial property.
     * 
     * @return
     *     possible object is
     *     {@link Serial }
     *     
     */
    public Serial getSerial() {
        return serial;
    }

    /**
     * Sets the value of the serial property.
     * 
     * @param value
     *     allowed object is
     *     {@link Serial }
     *     
     */
    public void setSerial(Serial value) {
        this.serial = value;
    }

    /**
     * Gets the value of the constantData property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConstantData() {
        return constantData;
    }

    /**
     * Sets the value of the constantData property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConstantData(String value) {
        this.constantData = value;
    }

    /**
     * Gets the value of the lookup property.
     * 
     * @return
     *     possible object is
     *     {@link Lookup }
     *     
     */
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * Sets the value of the lookup property.
     * 
     * @param value
     *     allowed object is
     *     {@link Lookup }
     *     
     */
    public void setLookup(Lookup value) {
        this.lookup = value;
    }

    /**
     * Gets the value of the calculation property.
     * 
     * @return
     *     possible object is
     *     {@link Calculation }
     *     
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Sets the value of the calculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation }
     *     
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * Gets the value of the displayCalculation property.
     * 
     * @return
     *     possible object is
     *     {@link DisplayCalculation }
     *     
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * Sets the value of the displayCalculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayCalculation }
     *     
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

    /**
     * Gets the value of the allowEditing property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllowEditing() {
        return allowEditing;
    }

    /**
     * Sets the value of the allowEditing property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllowEditing(String value) {
        this.allowEditing = value;
    }

    /**
     * Gets the value of the alwaysEvaluate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlwaysEvaluate() {
        return alwaysEvaluate;
    }

    /**
     * Sets the value of the alwaysEvaluate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlwaysEvaluate(String value) {
        this.alwaysEvaluate = value;
    }

    /**
     * Gets the value of the xcalculation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getXcalculation() {
        return xcalculation;
    }

    /**
     * Sets the value of the xcalculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setXcalculation(String value) {
        this.xcalculation = value;
    }

    /**
     * Gets the value of the constant property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConstant() {
        return constant;
    }

    /**
     * Sets the value of the constant property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConstant(String value) {
        this.constant = value;
    }

    /**
     * Gets the value of the furigana property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFurigana() {
        return furigana;
    }

    /**
     * Sets the value of the furigana property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFurigana(String value) {
        this.furigana = value;
    }

    /**
     * Gets the value of the xlookup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getXlookup() {
        return xlookup;
    }

    /**
     * Sets the value of the xlookup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setXlookup(String value) {
        this.xlookup = value;
    }

    /**
     * Gets the value of the overwriteExistingValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOverwriteExistingValue() {
        return overwriteExistingValue;
    }

    /**
     * Sets the value of the overwriteExistingValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOverwriteExistingValue(String value) {
        this.overwriteExistingValue = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        // The parameter shadows the field. Without this., the assignment would set the parameter
        // to itself and leave the field unchanged.
        this.value = value;
    }

}
