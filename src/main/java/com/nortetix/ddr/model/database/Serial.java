package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Classe Java de anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Serial")
public class Serial implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * generate goes through Adapter1, while nextValue uses the standard collapsing adapter, so the
	 * two attributes are normalised differently.
	 */
	@XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String generate;
    /**
     * Adapter2 converts this to Integer. It is required, yet null if the attribute is absent and
     * no schema check runs.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer increment;
    /**
     * CollapsedStringAdapter trims the ends and folds inner whitespace runs on read, so " 12  34 "
     * becomes "12 34". Because the value is kept as a String, "0007" keeps its leading zeros and
     * is not limited to int range.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String nextValue;

    /**
     * Obtém o valor da propriedade generate.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGenerate() {
        return generate;
    }

    /**
     * Define o valor da propriedade generate.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGenerate(String value) {
        this.generate = value;
    }

    /**
     * Obtém o valor da propriedade increment.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getIncrement() {
        return increment;
    }

    /**
     * Define o valor da propriedade increment.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setIncrement(Integer value) {
        this.increment = value;
    }

    /**
     * Obtém o valor da propriedade nextValue.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNextValue() {
        return nextValue;
    }

    /**
     * Define o valor da propriedade nextValue.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNextValue(String value) {
        this.nextValue = value;
    }

}
