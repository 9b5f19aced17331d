/*
 * Binds a JoinPredicateList XML element to its repeated JoinPredicate children through JAXB;
 * callers reach the entries only through the live list that getJoinPredicate returns.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "joinPredicate" })
@XmlRootElement(name = "JoinPredicateList")
public class JoinPredicateList implements Serializable {

	private final static long serialVersionUID = 1L;

	// Marked required for the schema, but nothing here checks it, so the list can still be empty.
	@XmlElement(name = "JoinPredicate", required = true)
	protected List<JoinPredicate> joinPredicate;

	// Creates the list on first call because the field stays null until something fills it, for
	// example when no JoinPredicate elements were read; changes to the returned list change this
	// object, and there is no setter.
	public List<JoinPredicate> getJoinPredicate() {
		if (joinPredicate == null) {
			joinPredicate = new ArrayList<JoinPredicate>();
		}
		return this.joinPredicate;
	}

}
