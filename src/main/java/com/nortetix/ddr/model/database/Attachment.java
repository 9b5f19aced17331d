package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Anonymous type bound to the root element Attachment. propOrder names the Java field, so renaming
 * universalPathList without updating it makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "universalPathList"
})
@XmlRootElement(name = "Attachment")
public class Attachment 
    implements Serializable
{

	private static final long serialVersionUID = 1L;
	// Can still be null after unmarshal when the element is missing.
	@XmlElement(name = "UniversalPathList", required = true)
    protected UniversalPathList universalPathList;

    /**
     * Gets the value of the universalPathList property.
     * 
     * @return
     *     possible object is
     *     {@link UniversalPathList }
     *     
     */
    public UniversalPathList getUniversalPathList() {
        return universalPathList;
    }

    /**
     * Sets the value of the universalPathList property.
     * 
     * @param value
     *     allowed object is
     *     {@link UniversalPathList }
     *     
     */
    public void setUniversalPathList(UniversalPathList value) {
        this.universalPathList = value;
    }

}
