/*
 * Maps a Layout element with eight optional single children, a mixed list of Object and
 * ObjectStyle children, and four attributes. JAXB reads and writes the fields directly, so the
 * getters and setters only expose them to the rest of the model. LayoutList and LayoutCatalog hold
 * Layout instances, and each LayoutObject in the mixed list comes from an Object element.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Marshalling writes the child elements in this propOrder sequence, and every element field has to
 * be listed here, so a new child element needs an entry as well as a field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "calculation", "displayCalculation", "layoutAccess", "dataAccess", "table", "customMenuSet", "options", "scriptTriggers", "objectOrObjectStyle" })
@XmlRootElement(name = "Layout")
public class Layout implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "Calculation")
	protected Calculation calculation;

	@XmlElement(name = "DisplayCalculation")
	protected DisplayCalculation displayCalculation;

	@XmlElement(name = "LayoutAccess")
	protected LayoutAccess layoutAccess;

	@XmlElement(name = "DataAccess")
	protected DataAccess dataAccess;

	@XmlElement(name = "Table")
	protected Table table;

	@XmlElement(name = "CustomMenuSet")
	protected CustomMenuSet customMenuSet;

	@XmlElement(name = "Options")
	protected Options options;

	@XmlElement(name = "ScriptTriggers")
	protected ScriptTriggers scriptTriggers;

	// The choice keeps Object and ObjectStyle children together in one list in document order,
	// with a LayoutObject for each Object element and an ObjectStyle for each ObjectStyle element,
	// so readers must test each entry's type.
	@XmlElements({ @XmlElement(name = "Object", type = LayoutObject.class), @XmlElement(name = "ObjectStyle", type = ObjectStyle.class) })
	protected List<Object> objectOrObjectStyle;

	// The attribute text goes through Adapter2 into an Integer; a Layout without an id attribute
	// keeps null here.
	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter2 .class)
	@XmlSchemaType(name = "integer")
	protected Integer id;

	// includeInMenu and quickFind pass through Adapter1, while name has no adapter and is stored
	// as the attribute text.
	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String includeInMenu;

	@XmlAttribute
	@XmlSchemaType(name = "anySimpleType")
	protected String name;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String quickFind;

	public Calculation getCalculation() {
		return this.calculation;
	}

	public void setCalculation(Calculation value) {
		this.calculation = value;
	}

	public DisplayCalculation getDisplayCalculation() {
		return this.displayCalculation;
	}

	public void setDisplayCalculation(DisplayCalculation value) {
		this.displayCalculation = value;
	}

	public LayoutAccess getLayoutAccess() {
		return this.layoutAccess;
	}

	public void setLayoutAccess(LayoutAccess value) {
		this.layoutAccess = value;
	}

	public DataAccess getDataAccess() {
		return this.dataAccess;
	}

	public void setDataAccess(DataAccess value) {
		this.dataAccess = value;
	}

	public Table getTable() {
		return this.table;
	}

	public void setTable(Table value) {
		this.table = value;
	}

	public CustomMenuSet getCustomMenuSet() {
		return this.customMenuSet;
	}

	public void setCustomMenuSet(CustomMenuSet value) {
		this.customMenuSet = value;
	}

	public Options getOptions() {
		return this.options;
	}

	public void setOptions(Options value) {
		this.options = value;
	}

	public ScriptTriggers getScriptTriggers() {
		return this.scriptTriggers;
	}

	public void setScriptTriggers(ScriptTriggers value) {
		this.scriptTriggers = value;
	}

	// Lazily creates the list so callers always get a non-null one; it is the live field, and
	// since there is no setter, adding entries to it is the only way to add children.
	public List<Object> getObjectOrObjectStyle() {
		if (objectOrObjectStyle == null) {
			objectOrObjectStyle = new ArrayList<Object>();
		}
		return this.objectOrObjectStyle;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer value) {
		this.id = value;
	}

	public String getIncludeInMenu() {
		return this.includeInMenu;
	}

	public void setIncludeInMenu(String value) {
		this.includeInMenu = value;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getQuickFind() {
		return this.quickFind;
	}

	public void setQuickFind(String value) {
		this.quickFind = value;
	}

}
