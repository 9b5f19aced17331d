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
 * <p>Classe Java de anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "scriptList"
})
@XmlRootElement(name = "Scripts")
public class Scripts implements Serializable {

	private static final long serialVersionUID = 1L;
	// ScriptList is optional and null when absent. Both attributes below are required and pass
	// through Adapter1.
	@XmlElement(name = "ScriptList")
    protected ScriptList scriptList;
    // Attribute names default to the field names "allowCreation" and "value", so renaming either
    // field changes the XML.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String allowCreation;
    // The required flag marks only the schema. Without validation a missing attribute reads back
    // as null, so getValue and getAllowCreation may return null.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String value;

    /**
     * Obtém o valor da propriedade scriptList.
     * 
     * @return
     *     possible object is
     *     {@link ScriptList }
     *     
     */
    public ScriptList getScriptList() {
        // This returns the element as bound and is never created on demand, unlike the list
        // getters.
        return scriptList;
    }

    /**
     * Define o valor da propriedade scriptList.
     * 
     * @param value
     *     allowed object is
     *     {@link ScriptList }
     *     
     */
    public void setScriptList(ScriptList value) {
        this.scriptList = value;
    }

    /**
     * Obtém o valor da propriedade allowCreation.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllowCreation() {
        return allowCreation;
    }

    /**
     * Define o valor da propriedade allowCreation.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllowCreation(String value) {
        this.allowCreation = value;
    }

    /**
     * Obtém o valor da propriedade value.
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
     * Define o valor da propriedade value.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

}
