/*
 * JAXB binding for a CustomValues element that carries one required Text child and nothing else.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "text" })
@XmlRootElement(name = "CustomValues")
public class CustomValues implements Serializable {

	private static final long serialVersionUID = 1L; 

	// Field access lets JAXB set this directly. The accessors neither copy nor check the value,
	// and it stays null until set.
	@XmlElement(name = "Text", required = true)
	protected Text text;

	public Text getText() {
		return text;
	}

	public void setText(Text value) {
		this.text = value;
	}

}
