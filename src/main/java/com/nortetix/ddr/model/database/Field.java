/*
 * Models the Field XML element: optional child elements such as calculation, validation and
 * storage, a set of string and integer attributes each passed through a numbered adapter, and the
 * element's mixed text content gathered in the variable list. Most accessors are plain gets and
 * sets. The variable list drives the text view of a field: setVariableString replaces its contents
 * with one string, getVariableString joins its trimmed entries, and toString falls back to a
 * table::name reference when the list is absent or empty.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "summaryInfo",
        "calculation",
        "displayCalculation",
        "variable",
        "comment",
        "autoEnter",
        "validation",
        "storage",
        "furigana"
})
@XmlRootElement(name = "Field")
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "SummaryInfo")
    protected SummaryInfo summaryInfo;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;
    // The comment is held as a plain string, converted from the element text by Adapter4 rather
    // than bound to a child object.
    @XmlElement(name = "Comment")
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String comment;
    @XmlElement(name = "AutoEnter")
    protected AutoEnter autoEnter;
    @XmlElement(name = "Validation")
    protected Validation validation;
    @XmlElement(name = "Storage")
    protected Storage storage;
    @XmlElement(name = "Furigana")
    protected Furigana furigana;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter8.class)
    @XmlSchemaType(name = "NCName")
    protected String accessRestriction;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String baseTable;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String dataType;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String fieldType;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter9.class)
    @XmlSchemaType(name = "NCName")
    protected String map;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer maxRepetition;
    // The only required attribute of this class; it is converted by Adapter10 and typed
    // anySimpleType rather than NCName, so its schema type allows text such as spaces that an
    // NCName could not hold.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter10.class)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer repetition;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String shadowType;
    // Also anySimpleType, converted by Adapter11; toString combines it with name to build the
    // table::name form.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter11.class)
    @XmlSchemaType(name = "anySimpleType")
    protected String table;
    // With @XmlMixed, JAXB stores the element's text content in this list; the field stays null
    // until unmarshalling fills it or getVariable creates it, which is why toString checks for
    // null.
    @XmlMixed
    protected List<Object> variable;

    public SummaryInfo getSummaryInfo() {
        return summaryInfo;
    }

    public void setSummaryInfo(SummaryInfo value) {
        this.summaryInfo = value;
    }

    public Calculation getCalculation() {
        return calculation;
    }

    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public AutoEnter getAutoEnter() {
        return autoEnter;
    }

    public void setAutoEnter(AutoEnter value) {
        this.autoEnter = value;
    }

    public Validation getValidation() {
        return validation;
    }

    public void setValidation(Validation value) {
        this.validation = value;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setStorage(Storage value) {
        this.storage = value;
    }

    public Furigana getFurigana() {
        return furigana;
    }

    public void setFurigana(Furigana value) {
        this.furigana = value;
    }

    public String getAccessRestriction() {
        return accessRestriction;
    }

    public void setAccessRestriction(String value) {
        this.accessRestriction = value;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public void setBaseTable(String value) {
        this.baseTable = value;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String value) {
        this.dataType = value;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String value) {
        this.fieldType = value;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String value) {
        this.map = value;
    }

    public Integer getMaxRepetition() {
        return maxRepetition;
    }

    public void setMaxRepetition(Integer value) {
        this.maxRepetition = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Integer getRepetition() {
        return repetition;
    }

    public void setRepetition(Integer value) {
        this.repetition = value;
    }

    public String getShadowType() {
        return shadowType;
    }

    public void setShadowType(String value) {
        this.shadowType = value;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String value) {
        this.table = value;
    }

    // Creates the list on first call and returns the live instance, so edits made through it are
    // what gets marshalled.
    public List<Object> getVariable() {
        if (variable == null) {
            variable = new ArrayList<Object>();
        }
        return this.variable;
    }

    // Reads the field directly instead of through getVariable, so it expects the list to exist
    // already; toString calls it only after that check. Each entry is trimmed, null entries become
    // empty, and all are joined with no separator: entries "  Total ", null and "Due" give
    // "TotalDue".
    public String getVariableString() {
        return this.variable.stream().map(s -> (s == null ? "" : s.toString().trim())).collect(Collectors.joining());
    }

    @Override
    public String toString() {
        // With no mixed text, the field is shown as a table reference: table "Invoices" and name
        // "Amount" give "Invoices::Amount"; a null table prints as "null" through string
        // concatenation.
        if (this.variable == null || this.variable.isEmpty()) {
            return table + "::" + name;
        }
        return this.getVariableString();
    }

    // Goes through getVariable so the list exists, then clears it before adding, leaving exactly
    // one entry; a null argument is stored and later joins as an empty string.
    public void setVariableString(String var) {
        List<Object> variable = getVariable();
        variable.clear();
        variable.add(var);
    }
}
