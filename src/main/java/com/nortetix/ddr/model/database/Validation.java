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
 * Fields are bound directly, so unmarshalling fills them without calling the setters below, and
 * any logic added to a setter never runs for parsed input. propOrder lists field names, not XML
 * names, and fixes the marshalled element order. Renaming a field without updating propOrder makes
 * creating the JAXB context fail. No constructor is declared, so JAXB uses the implicit
 * no-argument one; adding another constructor would remove it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "strictDataType",
        "notEmpty",
        "unique",
        "existing",
        "valueList",
        "maxDataLength",
        "range",
        "calculation",
        "displayCalculation",
        "strictValidation",
        "errorMessage"
})
@XmlRootElement(name = "Validation")
public class Validation implements Serializable {

    // Kept at 1 through field changes, so older serialized copies still deserialize. Fields they
    // lack come back null, and fields they have that this class lacks are dropped.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "StrictDataType")
    protected StrictDataType strictDataType;
    // required = true here and on Unique, Existing and StrictValidation only shapes the schema.
    // Without schema validation, a missing element just leaves the field null, so readers must
    // still check.
    @XmlElement(name = "NotEmpty", required = true)
    protected NotEmpty notEmpty;
    @XmlElement(name = "Unique", required = true)
    protected Unique unique;
    @XmlElement(name = "Existing", required = true)
    protected Existing existing;
    @XmlElement(name = "ValueList")
    protected ValueList valueList;
    @XmlElement(name = "MaxDataLength")
    protected MaxDataLength maxDataLength;
    @XmlElement(name = "Range")
    protected Range range;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;
    @XmlElement(name = "StrictValidation", required = true)
    protected StrictValidation strictValidation;
    // The ErrorMessage element goes through Adapter4, unlike the attributes below, which use
    // Adapter1 or Adapter6.
    @XmlElement(name = "ErrorMessage")
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String errorMessage;
    // Every attribute is required and typed NCName but held as a plain String; the setters store
    // any text as given without checking its form.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String alwaysValidateCalculation;
    // The field is named xcalculation because calculation already holds the Calculation element.
    // The XML attribute is still written as calculation. Attributes never appear in propOrder, so
    // that list refers to the element field.
    @XmlAttribute(name = "calculation", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String xcalculation;
    // The maxLength attribute and the MaxDataLength element are separate values; neither is
    // derived from the other here.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String maxLength;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String message;
    // type is the only attribute here that uses Adapter6 rather than Adapter1.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter6.class)
    @XmlSchemaType(name = "NCName")
    protected String type;
    // This attribute field differs from the valueList element field only in case. getValuelist
    // returns this string and getValueList returns the ValueList element, so the two are easy to
    // confuse.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String valuelist;

    /**
     * Gets the value of the strictDataType property.
     *
     * @return possible object is {@link StrictDataType }
     */
    public StrictDataType getStrictDataType() {
        return strictDataType;
    }

    /**
     * Sets the value of the strictDataType property.
     *
     * @param value allowed object is {@link StrictDataType }
     */
    public void setStrictDataType(StrictDataType value) {
        this.strictDataType = value;
    }

    /**
     * Gets the value of the notEmpty property.
     *
     * @return possible object is {@link NotEmpty }
     */
    public NotEmpty getNotEmpty() {
        return notEmpty;
    }

    /**
     * Sets the value of the notEmpty property.
     *
     * @param value allowed object is {@link NotEmpty }
     */
    public void setNotEmpty(NotEmpty value) {
        this.notEmpty = value;
    }

    /**
     * Gets the value of the unique property.
     *
     * @return possible object is {@link Unique }
     */
    public Unique getUnique() {
        return unique;
    }

    /**
     * Sets the value of the unique property.
     *
     * @param value allowed object is {@link Unique }
     */
    public void setUnique(Unique value) {
        this.unique = value;
    }

    /**
     * Gets the value of the existing property.
     *
     * @return possible object is {@link Existing }
     */
    public Existing getExisting() {
        return existing;
    }

    /**
     * Sets the value of the existing property.
     *
     * @param value allowed object is {@link Existing }
     */
    public void setExisting(Existing value) {
        this.existing = value;
    }

    /**
     * Gets the value of the valueList property.
     *
     * @return possible object is {@link ValueList }
     */
    public ValueList getValueList() {
        return valueList;
    }

    /**
     * Sets the value of the valueList property.
     *
     * @param value allowed object is {@link ValueList }
     */
    public void setValueList(ValueList value) {
        this.valueList = value;
    }

    /**
     * Gets the value of the maxDataLength property.
     *
     * @return possible object is {@link MaxDataLength }
     */
    public MaxDataLength getMaxDataLength() {
        return maxDataLength;
    }

    /**
     * Sets the value of the maxDataLength property.
     *
     * @param value allowed object is {@link MaxDataLength }
     */
    public void setMaxDataLength(MaxDataLength value) {
        this.maxDataLength = value;
    }

    /**
     * Gets the value of the range property.
     *
     * @return possible object is {@link Range }
     */
    public Range getRange() {
        return range;
    }

    /**
     * Sets the value of the range property.
     *
     * @param value allowed object is {@link Range }
     */
    public void setRange(Range value) {
        this.range = value;
    }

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
     * Gets the value of the strictValidation property.
     *
     * @return possible object is {@link StrictValidation }
     */
    public StrictValidation getStrictValidation() {
        return strictValidation;
    }

    /**
     * Sets the value of the strictValidation property.
     *
     * @param value allowed object is {@link StrictValidation }
     */
    public void setStrictValidation(StrictValidation value) {
        this.strictValidation = value;
    }

    /**
     * Gets the value of the errorMessage property.
     *
     * @return possible object is {@link String }
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the value of the errorMessage property.
     *
     * @param value allowed object is {@link String }
     */
    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    /**
     * Gets the value of the alwaysValidateCalculation property.
     *
     * @return possible object is {@link String }
     */
    public String getAlwaysValidateCalculation() {
        return alwaysValidateCalculation;
    }

    /**
     * Sets the value of the alwaysValidateCalculation property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAlwaysValidateCalculation(String value) {
        this.alwaysValidateCalculation = value;
    }

    /**
     * Gets the value of the xcalculation property.
     *
     * @return possible object is {@link String }
     */
    public String getXcalculation() {
        return xcalculation;
    }

    /**
     * Sets the value of the xcalculation property.
     *
     * @param value allowed object is {@link String }
     */
    public void setXcalculation(String value) {
        this.xcalculation = value;
    }

    /**
     * Gets the value of the maxLength property.
     *
     * @return possible object is {@link String }
     */
    public String getMaxLength() {
        return maxLength;
    }

    /**
     * Sets the value of the maxLength property.
     *
     * @param value allowed object is {@link String }
     */
    public void setMaxLength(String value) {
        this.maxLength = value;
    }

    /**
     * Gets the value of the message property.
     *
     * @return possible object is {@link String }
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     *
     * @param value allowed object is {@link String }
     */
    public void setMessage(String value) {
        this.message = value;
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
     * Gets the value of the valuelist property.
     *
     * @return possible object is {@link String }
     */
    public String getValuelist() {
        return valuelist;
    }

    /**
     * Sets the value of the valuelist property.
     *
     * @param value allowed object is {@link String }
     */
    public void setValuelist(String value) {
        this.valuelist = value;
    }

}
