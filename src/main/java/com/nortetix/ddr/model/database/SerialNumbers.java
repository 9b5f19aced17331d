package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Classe Java de anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SerialNumbers")
public class SerialNumbers implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Three attributes use capitalized explicit names ("InitialValue", "UpdateEntryOptions",
	 * "UseEntryOptions"), while increment keeps its lowercase field name. XML names are
	 * case-sensitive, so these must stay as written.
	 */
	@XmlAttribute(name = "InitialValue")
    @XmlSchemaType(name = "anySimpleType")
    protected String initialValue;
    /**
     * Both entry-option attributes are required and pass through Adapter1. The fields are null if
     * a document omits them and no schema validation runs.
     */
    @XmlAttribute(name = "UpdateEntryOptions", required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String updateEntryOptions;
    @XmlAttribute(name = "UseEntryOptions", required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String useEntryOptions;
    /**
     * This is optional here, unlike the increment in Serial. Adapter2 turns the text into Integer,
     * and absence gives null, so check before unboxing.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer increment;

    /**
     * Obtém o valor da propriedade initialValue.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInitialValue() {
        // InitialValue has no adapter, so the text the document held comes back unchanged, or null
        // when absent.
        return initialValue;
    }

    /**
     * Define o valor da propriedade initialValue.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInitialValue(String value) {
        this.initialValue = value;
    }

    /**
     * Obtém o valor da propriedade updateEntryOptions.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUpdateEntryOptions() {
        return updateEntryOptions;
    }

    /**
     * Define o valor da propriedade updateEntryOptions.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUpdateEntryOptions(String value) {
        this.updateEntryOptions = value;
    }

    /**
     * Obtém o valor da propriedade useEntryOptions.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUseEntryOptions() {
        return useEntryOptions;
    }

    /**
     * Define o valor da propriedade useEntryOptions.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUseEntryOptions(String value) {
        this.useEntryOptions = value;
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

}
