/*
 * Binds a TabControlObj element: a list of ObjectStyle and TabPanelObj children in document order,
 * plus six required integer attributes. The attributes cover visible-panel indexes, flags and tab
 * sizing. Each attribute crosses Adapter2 between XML text and a nullable Integer.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "objectStyleOrTabPanelObj" })
@XmlRootElement(name = "TabControlObj")
public class TabControlObj implements Serializable {
    private static final long serialVersionUID = 1L;
    // XmlElements picks the Java class by element name, so each entry is an ObjectStyle or a
    // TabPanelObj and callers must test with instanceof. Entries keep their order in the XML.
    @XmlElements({ @XmlElement(name = "ObjectStyle", type = ObjectStyle.class),
            @XmlElement(name = "TabPanelObj", type = TabPanelObj.class) })
    protected List<Object> objectStyleOrTabPanelObj;
    // Kept as Integer, so an attribute left unset reads as null rather than zero. Required only
    // shapes the schema; no setter here checks for null.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer defaultVisPanelIndex;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer tabFlagSet;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer tabHeight;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer tabStyle;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer tabWidthModifier;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer visPanelIndex;

    public TabControlObj() {
    }

    // Lazily creates the list, so this never returns null. The list is the live field, and since
    // its element type is Object, nothing here limits additions to the two bound classes.
    public List<Object> getObjectStyleOrTabPanelObj() {
        if (objectStyleOrTabPanelObj == null) {
            objectStyleOrTabPanelObj = new ArrayList();
        }

        return objectStyleOrTabPanelObj;
    }

    public Integer getDefaultVisPanelIndex() {
        return this.defaultVisPanelIndex;
    }

    public void setDefaultVisPanelIndex(Integer value) {
        this.defaultVisPanelIndex = value;
    }

    public Integer getTabFlagSet() {
        return this.tabFlagSet;
    }

    public void setTabFlagSet(Integer value) {
        this.tabFlagSet = value;
    }

    public Integer getTabHeight() {
        return this.tabHeight;
    }

    public void setTabHeight(Integer value) {
        this.tabHeight = value;
    }

    public Integer getTabStyle() {
        return this.tabStyle;
    }

    public void setTabStyle(Integer value) {
        this.tabStyle = value;
    }

    public Integer getTabWidthModifier() {
        return this.tabWidthModifier;
    }

    public void setTabWidthModifier(Integer value) {
        this.tabWidthModifier = value;
    }

    public Integer getVisPanelIndex() {
        return this.visPanelIndex;
    }

    public void setVisPanelIndex(Integer value) {
        this.visPanelIndex = value;
    }
}
