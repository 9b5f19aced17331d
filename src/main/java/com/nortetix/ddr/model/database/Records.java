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
 * One optional TableList element and one required attribute, named "value" after its field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"tableList"})
@XmlRootElement(name = "Records")
public class Records implements Serializable {

    private final static long serialVersionUID = 1L;

    @XmlElement(name = "TableList")
    protected TableList tableList;
    // Renaming this field renames the XML attribute. Required is not checked, so this may be null.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String value;

    /**
     * Gets the value of the tableList property.
     * 
     * @return
     * possible object is
     * {@link TableList }
     *     
     */
    public TableList getTableList() {
        return tableList;
    }

    /**
     * Sets the value of the tableList property.
     * 
     * @param value
     * allowed object is
     * {@link TableList }
     *     
     */
    public void setTableList(TableList value) {
        this.tableList = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setValue(String value) {
        // The parameter shadows the field, so "this." is needed. Without it the assignment would
        // only overwrite the parameter.
        this.value = value;
    }

}
