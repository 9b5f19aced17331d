package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of InputField elements with no attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "inputField" })
@XmlRootElement(name = "InputFields")
public class InputFields implements Serializable {

	private static final long serialVersionUID = 1L;

	// Null until the getter runs or a document is read, so use getInputField instead of the field.
	@XmlElement(name = "InputField", required = true)
	protected List<InputField> inputField;

	/**
	 * Gets the value of the inputField property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the inputField property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInputField().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link InputField }
	 * 
	 * 
	 */
	public List<InputField> getInputField() {
		// Created on first access. The same live list is returned afterwards, so adding to it
		// changes what gets written.
		if (inputField == null) {
			inputField = new ArrayList<InputField>();
		}
		return this.inputField;
	}

}
