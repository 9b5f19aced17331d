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
    "openPassword",
    "controlPassword"
})
@XmlRootElement(name = "Security")
public class Security implements Serializable {

	// Changing this value stops previously serialized Security objects from loading.
	private static final long serialVersionUID = 1L;
	// Both password elements are optional and null when absent. They are written OpenPassword
	// first, then ControlPassword, following propOrder; reordering propOrder changes the output
	// order.
	@XmlElement(name = "OpenPassword")
    protected OpenPassword openPassword;
    @XmlElement(name = "ControlPassword")
    protected ControlPassword controlPassword;
    // All six attributes below are required and pass through Adapter1. Their XML names are the
    // field names as written, so a rename here changes the attribute read and written.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String allowScreenReader;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String controlEditing;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String controlPrinting;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String enableCopying;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String requireControlEditPassword;
    // This class keeps no link between requireOpenPassword and the OpenPassword element, or
    // between requireControlEditPassword and ControlPassword. Any combination unmarshals.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String requireOpenPassword;

    /**
     * Obtém o valor da propriedade openPassword.
     * 
     * @return
     *     possible object is
     *     {@link OpenPassword }
     *     
     */
    public OpenPassword getOpenPassword() {
        // This is a plain field read and is null when the OpenPassword element was absent.
        return openPassword;
    }

    /**
     * Define o valor da propriedade openPassword.
     * 
     * @param value
     *     allowed object is
     *     {@link OpenPassword }
     *     
     */
    public void setOpenPassword(OpenPassword value) {
        // Setters run only for callers, never during unmarshalling. Checks placed here will not
        // apply to objects read from XML.
        this.openPassword = value;
    }

    /**
     * Obtém o valor da propriedade controlPassword.
     * 
     * @return
     *     possible object is
     *     {@link ControlPassword }
     *     
     */
    public ControlPassword getControlPassword() {
        // This is null when ControlPassword was absent.
        return controlPassword;
    }

    /**
     * Define o valor da propriedade controlPassword.
     * 
     * @param value
     *     allowed object is
     *     {@link ControlPassword }
     *     
     */
    public void setControlPassword(ControlPassword value) {
        this.controlPassword = value;
    }

    /**
     * Obtém o valor da propriedade allowScreenReader.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllowScreenReader() {
        // This returns the String as Adapter1 produced it, or null if the attribute was missing.
        return allowScreenReader;
    }

    /**
     * Define o valor da propriedade allowScreenReader.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllowScreenReader(String value) {
        this.allowScreenReader = value;
    }

    /**
     * Obtém o valor da propriedade controlEditing.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getControlEditing() {
        return controlEditing;
    }

    /**
     * Define o valor da propriedade controlEditing.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setControlEditing(String value) {
        this.controlEditing = value;
    }

    /**
     * Obtém o valor da propriedade controlPrinting.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getControlPrinting() {
        return controlPrinting;
    }

    /**
     * Define o valor da propriedade controlPrinting.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setControlPrinting(String value) {
        this.controlPrinting = value;
    }

    /**
     * Obtém o valor da propriedade enableCopying.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnableCopying() {
        return enableCopying;
    }

    /**
     * Define o valor da propriedade enableCopying.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnableCopying(String value) {
        this.enableCopying = value;
    }

    /**
     * Obtém o valor da propriedade requireControlEditPassword.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequireControlEditPassword() {
        return requireControlEditPassword;
    }

    /**
     * Define o valor da propriedade requireControlEditPassword.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequireControlEditPassword(String value) {
        this.requireControlEditPassword = value;
    }

    /**
     * Obtém o valor da propriedade requireOpenPassword.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequireOpenPassword() {
        return requireOpenPassword;
    }

    /**
     * Define o valor da propriedade requireOpenPassword.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequireOpenPassword(String value) {
        this.requireOpenPassword = value;
    }

}
