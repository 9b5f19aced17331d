/*
 * Maps a Lookup XML element made of five child elements: the Table and Field to look up, the
 * no-match option, an optional constant value and the empty-content option. JAXB fills the fields
 * directly, and propOrder fixes the order in which the children are written.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * propOrder must list every bound field name exactly; renaming a field without updating it makes
 * JAXB reject the class when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "table", "field", "noMatchCopyOption", "copyConstantValue", "copyEmptyContent" })
@XmlRootElement(name = "Lookup")
public class Lookup implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Table", required = true)
	protected Table table;
	@XmlElement(name = "Field", required = true)
	protected Field field;
	@XmlElement(name = "NoMatchCopyOption", required = true)
	protected NoMatchCopyOption noMatchCopyOption;
	// Unlike its siblings this child is optional and is plain text converted by Adapter4, so it
	// stays null when the element is absent.
	@XmlElement(name = "CopyConstantValue")
	@XmlJavaTypeAdapter(Adapter4.class)
	protected String copyConstantValue;
	// Marked required for the schema only; JAXB will still leave it null if the element is
	// missing.
	@XmlElement(name = "CopyEmptyContent", required = true)
	protected CopyEmptyContent copyEmptyContent;

	public Table getTable() {
		return this.table;
	}

	public void setTable(Table value) {
		this.table = value;
	}

	public Field getField() {
		return this.field;
	}

	public void setField(Field value) {
		this.field = value;
	}

	public NoMatchCopyOption getNoMatchCopyOption() {
		return this.noMatchCopyOption;
	}

	public void setNoMatchCopyOption(NoMatchCopyOption value) {
		this.noMatchCopyOption = value;
	}

	public String getCopyConstantValue() {
		return this.copyConstantValue;
	}

	public void setCopyConstantValue(String value) {
		this.copyConstantValue = value;
	}

	public CopyEmptyContent getCopyEmptyContent() {
		return this.copyEmptyContent;
	}

	public void setCopyEmptyContent(CopyEmptyContent value) {
		this.copyEmptyContent = value;
	}
}
