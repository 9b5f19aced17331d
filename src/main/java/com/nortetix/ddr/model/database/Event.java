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
 *       &lt;attribute name="BringTargetToForeground" use="required" type="{}BooleanTypeList" /&gt;
 *       &lt;attribute name="CopyResultToClipboard" use="required" type="{}BooleanTypeList" /&gt;
 *       &lt;attribute name="TargetName" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="TargetType" use="required" type="{}TargetTypeList" /&gt;
 *       &lt;attribute name="WaitForCompletion" use="required" type="{}BooleanTypeList" /&gt;
 *       &lt;attribute name="class" use="required" type="{}EventClassList" /&gt;
 *       &lt;attribute name="id" use="required" type="{}EventIdList" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Event")
public class Event implements Serializable {

	/**
	 * Attributes only, so no propOrder is needed. The schema requires every attribute, but each
	 * field stays null when its attribute is missing, because the unmarshaller does not validate
	 * by default.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Capitalised XML names need an explicit name, since JAXB would otherwise derive the attribute
	 * name from the lowercase field name. The schema types the flags as BooleanTypeList, but they
	 * are held as String, so callers compare text rather than read a boolean.
	 */
	@XmlAttribute(name = "BringTargetToForeground", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String bringTargetToForeground;
	@XmlAttribute(name = "CopyResultToClipboard", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String copyResultToClipboard;
	/**
	 * This is the only attribute here with no adapter applied, unlike the others, which all pass
	 * through Adapter1.
	 */
	@XmlAttribute(name = "TargetName", required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String targetName;
	@XmlAttribute(name = "TargetType", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String targetType;
	@XmlAttribute(name = "WaitForCompletion", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String waitForCompletion;
	/**
	 * Named clazz because class is a Java keyword. The explicit name keeps the XML attribute as
	 * class, while getClazz and setClazz follow the field name.
	 */
	@XmlAttribute(name = "class", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String clazz;
	/**
	 * Has no explicit name, so the XML attribute is the field name, id. Renaming the field would
	 * rename the attribute.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String id;

	/**
	 * Gets the value of the bringTargetToForeground property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getBringTargetToForeground() {
		return bringTargetToForeground;
	}

	/**
	 * Sets the value of the bringTargetToForeground property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setBringTargetToForeground(String value) {
		this.bringTargetToForeground = value;
	}

	/**
	 * Gets the value of the copyResultToClipboard property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getCopyResultToClipboard() {
		return copyResultToClipboard;
	}

	/**
	 * Sets the value of the copyResultToClipboard property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setCopyResultToClipboard(String value) {
		this.copyResultToClipboard = value;
	}

	/**
	 * Gets the value of the targetName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * Sets the value of the targetName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setTargetName(String value) {
		this.targetName = value;
	}

	/**
	 * Gets the value of the targetType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getTargetType() {
		return targetType;
	}

	/**
	 * Sets the value of the targetType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setTargetType(String value) {
		this.targetType = value;
	}

	/**
	 * Gets the value of the waitForCompletion property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getWaitForCompletion() {
		return waitForCompletion;
	}

	/**
	 * Sets the value of the waitForCompletion property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setWaitForCompletion(String value) {
		this.waitForCompletion = value;
	}

	/**
	 * Gets the value of the clazz property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getClazz() {
		return clazz;
	}

	/**
	 * Sets the value of the clazz property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setClazz(String value) {
		this.clazz = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setId(String value) {
		this.id = value;
	}

}
