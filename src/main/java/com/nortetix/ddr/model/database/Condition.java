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
 * propOrder fixes the written order as Calculation, DisplayCalculation, RangeBegin, RangeEnd. A
 * field renamed without updating propOrder breaks the JAXB context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation",
    "rangeBegin",
    "rangeEnd"
})
@XmlRootElement(name = "Condition")
public class Condition
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // All four child elements are required by the schema. Without validation on the unmarshaller,
    // any of them can still be null after reading.
    @XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;
    // RangeBegin and RangeEnd stay as text from Adapter4, so ordering or numeric comparison needs
    // explicit parsing by the caller. Nothing here checks that begin precedes end.
    @XmlElement(name = "RangeBegin", required = true)
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String rangeBegin;
    @XmlElement(name = "RangeEnd", required = true)
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String rangeEnd;
    // op is a required attribute held as an Integer through Adapter2. It is null, not zero, when a
    // document omits it and no schema check runs.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer op;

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
     * Gets the value of the rangeBegin property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRangeBegin() {
        return rangeBegin;
    }

    /**
     * Sets the value of the rangeBegin property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRangeBegin(String value) {
        this.rangeBegin = value;
    }

    /**
     * Gets the value of the rangeEnd property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRangeEnd() {
        return rangeEnd;
    }

    /**
     * Sets the value of the rangeEnd property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRangeEnd(String value) {
        this.rangeEnd = value;
    }

    /**
     * Gets the value of the op property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getOp() {
        return op;
    }

    /**
     * Sets the value of the op property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setOp(Integer value) {
        this.op = value;
    }

}
