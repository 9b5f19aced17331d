/*
 * Maps a MenuItem XML element: up to five optional children (CustomMenu, Command, Name, Shortcut,
 * Step) written in that order, plus eight required flag attributes. JAXB fills all fields
 * directly, and the getters and setters are plain pass-throughs. Every attribute is converted by
 * Adapter1 and stored as a String, so callers compare text rather than booleans.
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
 * The child order written out follows propOrder, not field declaration order; every element field
 * must appear here, while attributes are left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "customMenu", "command", "name", "shortcut", "step" })
@XmlRootElement(name = "MenuItem")
public class MenuItem implements Serializable {
	private static final long serialVersionUID = 1L;
	// None of the child elements is marked required, so any of these five can be null after
	// unmarshalling; callers must check before dereferencing, for instance before calling
	// getName().getContentString().
	@XmlElement(name = "CustomMenu")
	protected CustomMenu customMenu;
	@XmlElement(name = "Command")
	protected Command command;
	@XmlElement(name = "Name")
	protected Name name;
	@XmlElement(name = "Shortcut")
	protected Shortcut shortcut;
	@XmlElement(name = "Step")
	protected Step step;
	// This and the seven attributes after it share the same Adapter1 conversion and NCName schema
	// type, and all are stored as raw text.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String isSeparatorItem;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String isSubMenuItem;
	// The two platform attributes are independent strings; nothing here ties one to the other or
	// checks that either is set.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String macPlatform;
	// The three override attributes are kept separately from the Name, Shortcut and Command
	// children they refer to; the class makes no consistency check between an override flag and
	// whether that child is present.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String overrideAction;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String overrideName;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String overrideShortcut;
	// Required for the schema only; JAXB leaves any absent attribute null, so a null check is
	// needed before using any of these strings.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String specifyScript;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String winPlatform;

	public CustomMenu getCustomMenu() {
		return this.customMenu;
	}

	public void setCustomMenu(CustomMenu value) {
		this.customMenu = value;
	}

	public Command getCommand() {
		return this.command;
	}

	public void setCommand(Command value) {
		this.command = value;
	}

	public Name getName() {
		return this.name;
	}

	public void setName(Name value) {
		this.name = value;
	}

	public Shortcut getShortcut() {
		return this.shortcut;
	}

	public void setShortcut(Shortcut value) {
		this.shortcut = value;
	}

	public Step getStep() {
		return this.step;
	}

	public void setStep(Step value) {
		this.step = value;
	}

	public String getIsSeparatorItem() {
		return this.isSeparatorItem;
	}

	public void setIsSeparatorItem(String value) {
		this.isSeparatorItem = value;
	}

	public String getIsSubMenuItem() {
		return this.isSubMenuItem;
	}

	public void setIsSubMenuItem(String value) {
		this.isSubMenuItem = value;
	}

	public String getMacPlatform() {
		return this.macPlatform;
	}

	public void setMacPlatform(String value) {
		this.macPlatform = value;
	}

	public String getOverrideAction() {
		return this.overrideAction;
	}

	public void setOverrideAction(String value) {
		this.overrideAction = value;
	}

	public String getOverrideName() {
		return this.overrideName;
	}

	public void setOverrideName(String value) {
		this.overrideName = value;
	}

	public String getOverrideShortcut() {
		return this.overrideShortcut;
	}

	public void setOverrideShortcut(String value) {
		this.overrideShortcut = value;
	}

	public String getSpecifyScript() {
		return this.specifyScript;
	}

	public void setSpecifyScript(String value) {
		this.specifyScript = value;
	}

	public String getWinPlatform() {
		return this.winPlatform;
	}

	public void setWinPlatform(String value) {
		this.winPlatform = value;
	}
}
