/*
 * JAXB binding for a DateFormat element: two repeated child lists, DateElement as Integers and
 * DateElementSep as objects, plus five required integer attributes. The lists have no setters and
 * are filled by JAXB or through their getters, while the scalar attributes use plain getters and
 * setters.
 */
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
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dateElement", "dateElementSep" })
@XmlRootElement(name = "DateFormat")
public class DateFormat implements Serializable {

	private static final long serialVersionUID = 1L;

	// Each DateElement child's text is converted through Adapter2, so the list holds Integers in
	// document order.
	@XmlElement(name = "DateElement", type = String.class, required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected List<Integer> dateElement;

	// Because propOrder puts dateElement first, marshalling writes every DateElement before any
	// DateElementSep rather than interleaving them; each DateElementSep carries its own index
	// attribute.
	@XmlElement(name = "DateElementSep", required = true)
	protected List<DateElementSep> dateElementSep;

	// charStyle, dayStyle, format, monthStyle and separator all pass through Adapter2 and are
	// required in the schema; on an object made in code each starts as null.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer charStyle;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer dayStyle;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer format;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer monthStyle;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer separator;

	// Both list getters create their list on the first call and return the live instance, so
	// entries are added by changing the returned list.
	public List<Integer> getDateElement() {
		if (this.dateElement == null) {
			this.dateElement = new ArrayList<>();
		}
		return this.dateElement;
	}

	public List<DateElementSep> getDateElementSep() {
		if (this.dateElementSep == null) {
			this.dateElementSep = new ArrayList<>();
		}
		return this.dateElementSep;
	}

	public Integer getCharStyle() {
		return charStyle;
	}

	public void setCharStyle(Integer value) {
		this.charStyle = value;
	}

	public Integer getDayStyle() {
		return dayStyle;
	}

	public void setDayStyle(Integer value) {
		this.dayStyle = value;
	}

	public Integer getFormat() {
		return format;
	}

	public void setFormat(Integer value) {
		this.format = value;
	}

	public Integer getMonthStyle() {
		return monthStyle;
	}

	public void setMonthStyle(Integer value) {
		this.monthStyle = value;
	}

	public Integer getSeparator() {
		return separator;
	}

	public void setSeparator(Integer value) {
		this.separator = value;
	}

}
