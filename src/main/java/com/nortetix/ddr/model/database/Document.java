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
 * A container for database metadata
 * 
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
 *         &lt;element ref="{}Title" minOccurs="0"/&gt;
 *         &lt;element ref="{}Subject" minOccurs="0"/&gt;
 *         &lt;element ref="{}Author" minOccurs="0"/&gt;
 *         &lt;element ref="{}Keywords" minOccurs="0"/&gt;
 *         &lt;element ref="{}Pages"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="compatibility"  use="required" type="{}CompatibilityList" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "title", "subject", "author", "keywords", "pages" })
@XmlRootElement(name = "Document")
public class Document implements Serializable {

	// Root container whose children are written in propOrder sequence: title, subject, author,
	// keywords, pages. Renaming any field without updating propOrder makes JAXBContext creation
	// fail.
	private static final long serialVersionUID = 1L;
	// Title, Subject, Author and Keywords are optional and may be null after unmarshalling. A null
	// field is left out when marshalling.
	@XmlElement(name = "Title")
	protected Title title;
	@XmlElement(name = "Subject")
	protected Subject subject;
	@XmlElement(name = "Author")
	protected Author author;
	@XmlElement(name = "Keywords")
	protected Keywords keywords;
	// This is the only required child. Without schema validation it can still be null after
	// reading, so callers should check it before use.
	@XmlElement(name = "Pages", required = true)
	protected Pages pages;
	// Required attribute whose text passes through Adapter1 in both directions. It takes its XML
	// name from the field, so renaming the field renames the attribute.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String compatibility;

	/**
	 * Gets the value of the title property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Title }
	 *     
	 */
	public Title getTitle() {
		return title;
	}

	/**
	 * Sets the value of the title property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Title }
	 *     
	 */
	public void setTitle(Title value) {
		this.title = value;
	}

	/**
	 * Gets the value of the subject property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Subject }
	 *     
	 */
	public Subject getSubject() {
		return subject;
	}

	/**
	 * Sets the value of the subject property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Subject }
	 *     
	 */
	public void setSubject(Subject value) {
		this.subject = value;
	}

	/**
	 * Gets the value of the author property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Author }
	 *     
	 */
	public Author getAuthor() {
		return author;
	}

	/**
	 * Sets the value of the author property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Author }
	 *     
	 */
	public void setAuthor(Author value) {
		this.author = value;
	}

	/**
	 * Gets the value of the keywords property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Keywords }
	 *     
	 */
	public Keywords getKeywords() {
		return keywords;
	}

	/**
	 * Sets the value of the keywords property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Keywords }
	 *     
	 */
	public void setKeywords(Keywords value) {
		this.keywords = value;
	}

	/**
	 * Gets the value of the pages property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Pages }
	 *     
	 */
	public Pages getPages() {
		return pages;
	}

	/**
	 * Sets the value of the pages property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Pages }
	 *     
	 */
	public void setPages(Pages value) {
		this.pages = value;
	}

	/**
	 * Gets the value of the compatibility property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getCompatibility() {
		return compatibility;
	}

	/**
	 * Sets the value of the compatibility property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setCompatibility(String value) {
		this.compatibility = value;
	}

}
