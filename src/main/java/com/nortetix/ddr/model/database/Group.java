package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups nest: a Group may hold further Group elements alongside Script and Layout, to any depth.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "groupOrLayoutOrScript" })
@XmlRootElement(name = "Group")
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	// One mixed list keeps Script, Layout and Group children in document order. When writing, the
	// element name is picked from each entry's runtime class, so only these three types belong in
	// the list.
	@XmlElements({
			@XmlElement(name = "Script", type = Script.class),
			@XmlElement(name = "Layout", type = Layout.class),
			@XmlElement(name = "Group", type = Group.class)
	})
	protected List<Object> groupOrLayoutOrScript;
	// groupCollapsed and includeInMenu both pass through Adapter1 and are kept as text, not as
	// booleans.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String groupCollapsed;
	// Converted by Adapter2 into an Integer. Nothing in this class checks that ids are unique
	// among sibling groups.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer id;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String includeInMenu;
	// name has no adapter applied, unlike the other attributes.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String name;

	/**
	 * Gets the value of the groupOrLayoutOrScript property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the groupOrLayoutOrScript property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getGroupOrLayoutOrScript().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Group } {@link Layout } {@link Script }
	 * 
	 * 
	 */
	public List<Object> getGroupOrLayoutOrScript() {
		// Created on the first call. After that the same live list is returned, so changes to it
		// are what gets written.
		if (groupOrLayoutOrScript == null) {
			groupOrLayoutOrScript = new ArrayList<Object>();
		}
		return this.groupOrLayoutOrScript;
	}

	/**
	 * Gets the value of the groupCollapsed property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getGroupCollapsed() {
		return groupCollapsed;
	}

	/**
	 * Sets the value of the groupCollapsed property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setGroupCollapsed(String value) {
		this.groupCollapsed = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Integer }
	 * 
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Integer }
	 * 
	 */
	public void setId(Integer value) {
		this.id = value;
	}

	/**
	 * Gets the value of the includeInMenu property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getIncludeInMenu() {
		return includeInMenu;
	}

	/**
	 * Sets the value of the includeInMenu property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setIncludeInMenu(String value) {
		this.includeInMenu = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

}
