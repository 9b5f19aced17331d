/*
 * Binds the FieldObj element: a required Name child, an optional ValueList and a required DDRInfo
 * child, written in that order, plus six required integer attributes. Each integer attribute is
 * converted between XML text and Integer by Adapter2, and all accessors are plain gets and sets,
 * so values are stored exactly as given, null included.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "name",
    "valueList",
    "ddrInfo"
})
@XmlRootElement(name = "FieldObj")
public class FieldObj implements Serializable {

	private static final long serialVersionUID = 1L;

	// Marked required for the schema mapping; when no Name child is present during unmarshalling,
	// the field is left null.
	@XmlElement(name = "Name", required = true)
    protected Name name;
    @XmlElement(name = "ValueList")
    protected ValueList valueList;
    @XmlElement(name = "DDRInfo", required = true)
    protected DDRInfo ddrInfo;
    // Six integer attributes follow, all required and converted by Adapter2; they are kept as
    // boxed Integers, so unboxing one that was never set throws a NullPointerException.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer displayType;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer flags;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer inputMode;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer numOfReps;
    // An integer here, while FieldList keeps its quickFind attribute as a string through Adapter1,
    // so the two values cannot be compared directly.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer quickFind;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer tableViewVisibility;

    public Name getName() {
        return name;
    }

    public void setName(Name value) {
        this.name = value;
    }

    public ValueList getValueList() {
        return valueList;
    }

    public void setValueList(ValueList value) {
        this.valueList = value;
    }

    // The accessor names use DDRInfo in capitals while the field is ddrInfo; JAXB binds the field
    // itself, so renaming the accessors does not change the XML.
    public DDRInfo getDDRInfo() {
        return ddrInfo;
    }

    public void setDDRInfo(DDRInfo value) {
        this.ddrInfo = value;
    }

    public Integer getDisplayType() {
        return displayType;
    }

    public void setDisplayType(Integer value) {
        this.displayType = value;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer value) {
        this.flags = value;
    }

    public Integer getInputMode() {
        return inputMode;
    }

    public void setInputMode(Integer value) {
        this.inputMode = value;
    }

    public Integer getNumOfReps() {
        return numOfReps;
    }

    public void setNumOfReps(Integer value) {
        this.numOfReps = value;
    }

    public Integer getQuickFind() {
        return quickFind;
    }

    public void setQuickFind(Integer value) {
        this.quickFind = value;
    }

    public Integer getTableViewVisibility() {
        return tableViewVisibility;
    }

    public void setTableViewVisibility(Integer value) {
        this.tableViewVisibility = value;
    }

}
