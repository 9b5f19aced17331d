/*
 * JAXB binding for DDRInfo, which pairs a required Field child with an optional ValueList child
 * that follows it in the marshalled output.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { 
		"field", 
		"valueList" 
})
@XmlRootElement(name = "DDRInfo")
public class DDRInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Field", required = true)
	protected Field field;

	// Optional, so valueList is null whenever the element has no ValueList child; callers must
	// allow for that.
	@XmlElement(name = "ValueList")
	protected ValueList valueList;

	public Field getField() {
		return field;
	}

	public void setField(Field value) {
		this.field = value;
	}

	public ValueList getValueList() {
		return valueList;
	}

	public void setValueList(ValueList value) {
		this.valueList = value;
	}

}
