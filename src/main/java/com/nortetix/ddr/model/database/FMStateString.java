/*
 * Wraps a single state attribute whose text is compared against "True" to give a boolean, with
 * shared TRUE and FALSE instances for the two common cases.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class FMStateString implements Serializable{

	public static final FMStateString TRUE = new FMStateString("True");
	public static final FMStateString FALSE = new FMStateString("False");
	
	private static final long serialVersionUID = 1L;
	
	@XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String state;

	public FMStateString(String state) {
		this.state = state;
	}
	
	public FMStateString() {
		
	}

	/**
	 * Returns one of the two shared constants rather than a new object, so calling setState on the
	 * result changes that constant for every other user.
	 */
	public static FMStateString valueOf(boolean trueOrFalse) {
		return trueOrFalse ? TRUE : FALSE;
	}
	
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Case-sensitive exact match: only the string True gives true, while "true", "False" or a null
	 * state all give false.
	 */
	public boolean getAsBoolean() {
		return "True".equals(this.state);
	}
	
    
}
