/*
 * JAXB binding for one CustomFunction element, with two required child elements (Calculation, then
 * DisplayCalculation) and six required attributes. Field access lets JAXB fill the fields
 * directly, and every getter and setter passes its value through unchanged with no check or copy.
 * CustomFunctionCatalog collects these objects in a list.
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

/**
 * propOrder fixes Calculation before DisplayCalculation on marshalling; the attributes are not
 * part of that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "calculation",
		"displayCalculation" })
@XmlRootElement(name = "CustomFunction")
public class CustomFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Calculation", required = true)
	protected Calculation calculation;

	@XmlElement(name = "DisplayCalculation", required = true)
	protected DisplayCalculation displayCalculation;

	// functionArity and id are converted between attribute text and Integer by Adapter2, so
	// parsing and formatting follow that adapter. An object created in code holds null here, not
	// zero, until a setter runs.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer functionArity;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer id;

	// name and parameters keep the raw attribute text with no adapter, typed anySimpleType in the
	// schema.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String name;

	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String parameters;

	// visible stays a String but is converted by Adapter1, the same adapter DataAccess,
	// DataSourceRef and DataSourceType use for their NCName attributes.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String visible;

	public Calculation getCalculation() {
		return calculation;
	}

	public void setCalculation(Calculation value) {
		this.calculation = value;
	}

	public DisplayCalculation getDisplayCalculation() {
		return displayCalculation;
	}

	public void setDisplayCalculation(DisplayCalculation value) {
		this.displayCalculation = value;
	}

	public Integer getFunctionArity() {
		return functionArity;
	}

	public void setFunctionArity(Integer value) {
		this.functionArity = value;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String value) {
		this.parameters = value;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String value) {
		this.visible = value;
	}

}
