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
 * Wraps a sequence of InboundAuthorization elements and has no attributes of its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "inboundAuthorization" })
@XmlRootElement(name = "Inbound")
public class Inbound implements Serializable {

	private static final long serialVersionUID = 1L;

	// Null until the getter first runs or elements are read, so use getInboundAuthorization
	// instead of the field.
	@XmlElement(name = "InboundAuthorization", required = true)
	protected List<InboundAuthorization> inboundAuthorization;

	/**
	 * Gets the value of the inboundAuthorization property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the inboundAuthorization property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInboundAuthorization().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link InboundAuthorization }
	 * 
	 * 
	 */
	public List<InboundAuthorization> getInboundAuthorization() {
		// Created once on first access. An Inbound with no entries therefore returns an empty,
		// modifiable list rather than null.
		if (inboundAuthorization == null) {
			inboundAuthorization = new ArrayList<InboundAuthorization>();
		}
		return this.inboundAuthorization;
	}

}
