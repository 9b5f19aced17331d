/*
 * JAXB binding for DateElementSep, an element with text content plus a required integer index
 * attribute. DateFormat keeps a list of these objects.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "content" })
@XmlRootElement(name = "DateElementSep")
public class DateElementSep implements Serializable {

	private static final long serialVersionUID = 1L;

	// @XmlValue maps the element's text body to this field as given, with no adapter, so an empty
	// element gives whatever string JAXB reads for it.
	@XmlValue
	protected String content;

	// The index attribute goes through Adapter2, like DateFormat's integer attributes; null on an
	// object built in code until set.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer index;

	public String getContent() {
		return content;
	}

	public void setContent(String value) {
		this.content = value;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer value) {
		this.index = value;
	}

}
