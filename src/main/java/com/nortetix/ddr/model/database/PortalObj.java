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
 * Children are written in propOrder sequence: TableAliasKey, FieldList, then SortList. SortList is
 * optional and null when the input has none.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tableAliasKey",
    "fieldList",
    "sortList"
})
@XmlRootElement(name = "PortalObj")
public class PortalObj implements Serializable {

    private final static long serialVersionUID = 1L;
    // The key is element text passed through Adapter4 and kept as a String. No XmlSchemaType is
    // given, unlike the integer attributes below.
    @XmlElement(name = "TableAliasKey", required = true)
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String tableAliasKey;
    @XmlElement(name = "FieldList", required = true)
    protected FieldList fieldList;
    @XmlElement(name = "SortList")
    protected SortList sortList;
    // The three attributes below take their XML names from the fields: initialRow, numOfRows and
    // portalFlags. Each is a boxed Integer converted through Adapter2, so a missing attribute
    // gives null, and unboxing it throws NullPointerException.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer initialRow;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer numOfRows;
    // portalFlags is stored as a single integer. This class neither splits nor checks its bits.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer portalFlags;

    /**
     * Gets the value of the tableAliasKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTableAliasKey() {
        return tableAliasKey;
    }

    /**
     * Sets the value of the tableAliasKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTableAliasKey(String value) {
        this.tableAliasKey = value;
    }

    /**
     * Gets the value of the fieldList property.
     * 
     * @return
     *     possible object is
     *     {@link FieldList }
     *     
     */
    public FieldList getFieldList() {
        return fieldList;
    }

    /**
     * Sets the value of the fieldList property.
     * 
     * @param value
     *     allowed object is
     *     {@link FieldList }
     *     
     */
    public void setFieldList(FieldList value) {
        this.fieldList = value;
    }

    /**
     * Gets the value of the sortList property.
     * 
     * @return
     *     possible object is
     *     {@link SortList }
     *     
     */
    public SortList getSortList() {
        return sortList;
    }

    /**
     * Sets the value of the sortList property.
     * 
     * @param value
     *     allowed object is
     *     {@link SortList }
     *     
     */
    public void setSortList(SortList value) {
        this.sortList = value;
    }

    /**
     * Gets the value of the initialRow property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getInitialRow() {
        return initialRow;
    }

    /**
     * Sets the value of the initialRow property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setInitialRow(Integer value) {
        this.initialRow = value;
    }

    /**
     * Gets the value of the numOfRows property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getNumOfRows() {
        return numOfRows;
    }

    /**
     * Sets the value of the numOfRows property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setNumOfRows(Integer value) {
        this.numOfRows = value;
    }

    /**
     * Gets the value of the portalFlags property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getPortalFlags() {
        return portalFlags;
    }

    /**
     * Sets the value of the portalFlags property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setPortalFlags(Integer value) {
        this.portalFlags = value;
    }

}
