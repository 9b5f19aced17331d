/*
 * Maps the layout Object element to LayoutObject; the Java name differs from the element name, and
 * Layout stores these in its Object/ObjectStyle list. Child elements go into six single typed
 * slots (TextObj, FieldObj, PortalObj and others) and one mixed list for Bounds, DrawStyle,
 * ToolTip, GroupButtonObj, StyleId and TabControlObj. Five attributes describe the object: type is
 * converted by Adapter28, name by Adapter1 and the three integer attributes by Adapter2. JAXB
 * fills every field directly, and the accessors only pass values through.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The mixed list is third in propOrder, so on output its children are written after ScriptTriggers
 * and ConditionalFormatting and before TextObj.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "scriptTriggers", "conditionalFormatting", "boundsOrDrawStyleOrStyleId", "textObj", "externalObj", "fieldObj", "graphicObj", "altFillStyle", "portalObj" })
@XmlRootElement(name = "Object")
public class LayoutObject implements Serializable {

	private final static long serialVersionUID = 1L;

	@XmlElement(name = "ScriptTriggers")
	protected ScriptTriggers scriptTriggers;

	@XmlElement(name = "ConditionalFormatting")
	protected ConditionalFormatting conditionalFormatting;

	// Element references match children by the element name of each listed type, and the matches
	// land here in document order. StyleId entries are JAXBElement wrappers rather than a bound
	// class, so readers must check their getName() instead of testing the class with instanceof.
	@XmlElementRefs({ @XmlElementRef(name = "Bounds", type = Bounds.class), @XmlElementRef(name = "DrawStyle", type = DrawStyle.class), @XmlElementRef(name = "ToolTip", type = ToolTip.class),
			@XmlElementRef(name = "GroupButtonObj", type = GroupButtonObj.class), @XmlElementRef(name = "StyleId", type = JAXBElement.class), @XmlElementRef(name = "TabControlObj", type = TabControlObj.class) })
	protected List<Object> boundsOrDrawStyleOrStyleId;

	@XmlElement(name = "TextObj")
	protected TextObj textObj;

	@XmlElement(name = "ExternalObj")
	protected ExternalObj externalObj;

	@XmlElement(name = "FieldObj")
	protected FieldObj fieldObj;

	@XmlElement(name = "GraphicObj")
	protected GraphicObj graphicObj;

	@XmlElement(name = "AltFillStyle")
	protected AltFillStyle altFillStyle;

	@XmlElement(name = "PortalObj")
	protected PortalObj portalObj;

	// flags, portal and rotation are required in the mapping and read from attribute text by
	// Adapter2; they are boxed, so they are null on an object built in code until set.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2 .class)
	@XmlSchemaType(name = "integer")
	protected Integer flags;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "NCName")
	protected String name;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2 .class)
	@XmlSchemaType(name = "integer")
	protected Integer portal;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2 .class)
	@XmlSchemaType(name = "integer")
	protected Integer rotation;

	// Unlike name, which uses Adapter1, type is converted by Adapter28.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter28 .class)
	@XmlSchemaType(name = "NCName")
	protected String type;

	public ScriptTriggers getScriptTriggers() {
		return scriptTriggers;
	}

	public void setScriptTriggers(ScriptTriggers value) {
		this.scriptTriggers = value;
	}

	public ConditionalFormatting getConditionalFormatting() {
		return conditionalFormatting;
	}

	public void setConditionalFormatting(ConditionalFormatting value) {
		this.conditionalFormatting = value;
	}

	// Lazily creates the list so it is never null; callers read and add entries on the returned
	// live list, since there is no setter.
	public List<Object> getBoundsOrDrawStyleOrStyleId() {
		if (boundsOrDrawStyleOrStyleId == null) {
			boundsOrDrawStyleOrStyleId = new ArrayList<Object>();
		}
		return this.boundsOrDrawStyleOrStyleId;
	}

	public TextObj getTextObj() {
		return textObj;
	}

	public void setTextObj(TextObj value) {
		this.textObj = value;
	}

	public ExternalObj getExternalObj() {
		return externalObj;
	}

	public void setExternalObj(ExternalObj value) {
		this.externalObj = value;
	}

	public FieldObj getFieldObj() {
		return fieldObj;
	}

	public void setFieldObj(FieldObj value) {
		this.fieldObj = value;
	}

	public GraphicObj getGraphicObj() {
		return graphicObj;
	}

	public void setGraphicObj(GraphicObj value) {
		this.graphicObj = value;
	}

	public AltFillStyle getAltFillStyle() {
		return altFillStyle;
	}

	public void setAltFillStyle(AltFillStyle value) {
		this.altFillStyle = value;
	}

	public PortalObj getPortalObj() {
		return portalObj;
	}

	public void setPortalObj(PortalObj value) {
		this.portalObj = value;
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer value) {
		this.flags = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public Integer getPortal() {
		return portal;
	}

	public void setPortal(Integer value) {
		this.portal = value;
	}

	public Integer getRotation() {
		return rotation;
	}

	public void setRotation(Integer value) {
		this.rotation = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

}
