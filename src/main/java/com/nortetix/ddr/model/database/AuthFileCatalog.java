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
 * Only inbound is listed in propOrder because the other two fields are attributes, which carry no
 * order in XML. Any element field added later must be listed there too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "inbound"
})
@XmlRootElement(name = "AuthFileCatalog")
public class AuthFileCatalog 
    implements Serializable
{

	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Inbound", required = true)
    protected Inbound inbound;
    // Both flags are held as strings through Adapter1, not as booleans, so callers compare the
    // text. A missing attribute leaves null unless the unmarshaller validates against a schema.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String requireAuthorization;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String restrictOldVersions;

    /**
     * Gets the value of the inbound property.
     * 
     * @return
     *     possible object is
     *     {@link Inbound }
     *     
     */
    public Inbound getInbound() {
        return inbound;
    }

    /**
     * Sets the value of the inbound property.
     * 
     * @param value
     *     allowed object is
     *     {@link Inbound }
     *     
     */
    public void setInbound(Inbound value) {
        this.inbound = value;
    }

    /**
     * Gets the value of the requireAuthorization property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequireAuthorization() {
        return requireAuthorization;
    }

    /**
     * Sets the value of the requireAuthorization property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequireAuthorization(String value) {
        this.requireAuthorization = value;
    }

    /**
     * Gets the value of the restrictOldVersions property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRestrictOldVersions() {
        return restrictOldVersions;
    }

    /**
     * Sets the value of the restrictOldVersions property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRestrictOldVersions(String value) {
        this.restrictOldVersions = value;
    }

}
