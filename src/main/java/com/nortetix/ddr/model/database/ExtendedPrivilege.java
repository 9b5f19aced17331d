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
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}PrivilegeSetList"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="comment" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="id" use="required" type="{}PrivilegeTypeId" /&gt;
 *       &lt;attribute name="name" use="required" type="{}NameUserPriv15Char" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "privilegeSetList" })
@XmlRootElement(name = "ExtendedPrivilege")
public class ExtendedPrivilege implements Serializable {

	// One required PrivilegeSetList child plus three required attributes. None of them is enforced
	// on unmarshalling without validation, so any may be null.
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "PrivilegeSetList", required = true)
	protected PrivilegeSetList privilegeSetList;
	// Only comment has no adapter, so its text is not passed through Adapter1 the way name is.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String comment;
	// Boxed Integer converted by Adapter2, so a missing id reads as null. Unboxing it without a
	// check throws NullPointerException.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer id;
	// The attribute name comes from the field name, so renaming the field changes the XML.
	// Adapter1 converts it both ways.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String name;

	/**
	 * Gets the value of the privilegeSetList property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PrivilegeSetList }
	 *     
	 */
	public PrivilegeSetList getPrivilegeSetList() {
		return privilegeSetList;
	}

	/**
	 * Sets the value of the privilegeSetList property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PrivilegeSetList }
	 *     
	 */
	public void setPrivilegeSetList(PrivilegeSetList value) {
		this.privilegeSetList = value;
	}

	/**
	 * Gets the value of the comment property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the value of the comment property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setComment(String value) {
		this.comment = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Integer }
	 *     
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Integer }
	 *     
	 */
	public void setId(Integer value) {
		this.id = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setName(String value) {
		this.name = value;
	}

}
