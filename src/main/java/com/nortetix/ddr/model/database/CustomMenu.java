/*
 * JAXB binding for a CustomMenu element: up to five optional children plus required id and name
 * attributes. The accessors only read or replace fields. CustomMenuCatalog and CustomMenuList each
 * keep lists of this type.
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
 * propOrder fixes the marshalled child order as Options, BaseMenu, Title, Comment, MenuItemList;
 * any child missing from the input leaves its field null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"options", "baseMenu", "title", "comment", "menuItemList"
})
@XmlRootElement(name = "CustomMenu")
public class CustomMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Options")
	protected Options options;

	@XmlElement(name = "BaseMenu")
	protected BaseMenu baseMenu;

	@XmlElement(name = "Title")
	protected Title title;

	// Comment is the only child kept as a String rather than an object, converted by Adapter4 just
	// as the Comment in CustomMenuSet is.
	@XmlElement(name = "Comment")
	@XmlJavaTypeAdapter(Adapter4.class)
	protected String comment;

	@XmlElement(name = "MenuItemList")
	protected MenuItemList menuItemList;

	// Required in the schema and converted through Adapter2, like the other integer attributes in
	// these classes.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer id;

	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String name;

	public Options getOptions() {
		return options;
	}

	public void setOptions(Options value) {
		this.options = value;
	}

	public BaseMenu getBaseMenu() {
		return baseMenu;
	}

	public void setBaseMenu(BaseMenu value) {
		this.baseMenu = value;
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title value) {
		this.title = value;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String value) {
		this.comment = value;
	}

	public MenuItemList getMenuItemList() {
		return menuItemList;
	}

	public void setMenuItemList(MenuItemList value) {
		this.menuItemList = value;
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

}
