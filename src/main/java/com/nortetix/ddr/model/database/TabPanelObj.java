/*
 * Binds one tab panel. Its bounds, draw style, tooltip, style id, object style and nested TextObj
 * or LayoutObject children share a single ordered list. Seven required integer attributes each
 * pass through Adapter2. TabControlObj holds these panels in its own list alongside ObjectStyle
 * entries.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "boundsOrDrawStyleOrObject"})
@XmlRootElement(name = "TabPanelObj")
public class TabPanelObj implements Serializable {
    private static final long serialVersionUID = 1L;
    // Entries keep document order, and each is an instance of one listed class. StyleId is the
    // exception: it arrives wrapped in a JAXBElement whose getValue holds the content. The Object
    // element maps to LayoutObject.
    @XmlElementRefs({ @XmlElementRef(name = "TextObj", type = TextObj.class),
            @XmlElementRef(name = "Object", type = LayoutObject.class),
            @XmlElementRef(name = "Bounds", type = Bounds.class),
            @XmlElementRef(name = "DrawStyle", type = DrawStyle.class),
            @XmlElementRef(name = "ToolTip", type = ToolTip.class),
            @XmlElementRef(name = "StyleId", type = JAXBElement.class),
            @XmlElementRef(name = "ObjectStyle", type = ObjectStyle.class) })
    protected List<Serializable> boundsOrDrawStyleOrObject;
    // Every attribute here is a nullable Integer. flags, tabPanelFlagSet and textFlagSet are
    // stored as plain integers, with no bit meanings defined in this class.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer flags;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer portal;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer rotation;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer tabLeftEdge;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer tabPanelFlagSet;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer tabWidth;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer textFlagSet;

    public TabPanelObj() {
         
    }

    // Creates the list on first use, so it is never null. Entries added through this live list are
    // marshalled in list order.
    public List<Serializable> getBoundsOrDrawStyleOrObject() {
        if (boundsOrDrawStyleOrObject == null) {
            boundsOrDrawStyleOrObject = new ArrayList();
        }

        return boundsOrDrawStyleOrObject;
    }

    public Integer getFlags() {
        return this.flags;
    }

    public void setFlags(Integer value) {
        this.flags = value;
    }

    public Integer getPortal() {
        return this.portal;
    }

    public void setPortal(Integer value) {
        this.portal = value;
    }

    public Integer getRotation() {
        return this.rotation;
    }

    public void setRotation(Integer value) {
        this.rotation = value;
    }

    public Integer getTabLeftEdge() {
        return this.tabLeftEdge;
    }

    public void setTabLeftEdge(Integer value) {
        this.tabLeftEdge = value;
    }

    public Integer getTabPanelFlagSet() {
        return this.tabPanelFlagSet;
    }

    public void setTabPanelFlagSet(Integer value) {
        this.tabPanelFlagSet = value;
    }

    public Integer getTabWidth() {
        return this.tabWidth;
    }

    public void setTabWidth(Integer value) {
        this.tabWidth = value;
    }

    public Integer getTextFlagSet() {
        return this.textFlagSet;
    }

    public void setTextFlagSet(Integer value) {
        this.textFlagSet = value;
    }
}
