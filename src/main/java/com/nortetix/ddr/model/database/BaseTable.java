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
 * All seven child elements are optional, so a table may appear with only its name attribute, and
 * every element getter can return null. Output order follows propOrder, with DataSourceRef first
 * and FieldAccess last.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dataSourceRef",
    "fieldCatalog",
    "create",
    "view",
    "edit",
    "delete",
    "fieldAccess"
})
@XmlRootElement(name = "BaseTable")
public class BaseTable
    implements Serializable
{

	// Changing this value makes instances serialized earlier fail to deserialize with an
	// InvalidClassException.
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "DataSourceRef")
    protected DataSourceRef dataSourceRef;
    // FieldCatalog is optional, so code that lists a table's fields must handle null here.
    @XmlElement(name = "FieldCatalog")
    protected FieldCatalog fieldCatalog;
    // Create, View, Edit and Delete are independent optional elements. The presence of one says
    // nothing about the others.
    @XmlElement(name = "Create")
    protected Create create;
    @XmlElement(name = "View")
    protected View view;
    @XmlElement(name = "Edit")
    protected Edit edit;
    @XmlElement(name = "Delete")
    protected Delete delete;
    @XmlElement(name = "FieldAccess")
    protected FieldAccess fieldAccess;
    // id and records are optional and boxed, so absent attributes read as null, and unboxing
    // either without a check throws NullPointerException. Their text passes through Adapter2 on
    // read and write.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    // name is the only required attribute. Unlike the other attributes here, it has no adapter, so
    // no conversion step runs on its text. It can still be null when schema validation is off.
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer records;
    // shadow is held as a string through Adapter1 rather than parsed to a boolean. A missing
    // attribute reads as null.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String shadow;

    /**
     * Gets the value of the dataSourceRef property.
     * 
     * @return
     *     possible object is
     *     {@link DataSourceRef }
     *     
     */
    public DataSourceRef getDataSourceRef() {
        return dataSourceRef;
    }

    /**
     * Sets the value of the dataSourceRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataSourceRef }
     *     
     */
    public void setDataSourceRef(DataSourceRef value) {
        this.dataSourceRef = value;
    }

    /**
     * Gets the value of the fieldCatalog property.
     * 
     * @return
     *     possible object is
     *     {@link FieldCatalog }
     *     
     */
    public FieldCatalog getFieldCatalog() {
        return fieldCatalog;
    }

    /**
     * Sets the value of the fieldCatalog property.
     * 
     * @param value
     *     allowed object is
     *     {@link FieldCatalog }
     *     
     */
    public void setFieldCatalog(FieldCatalog value) {
        this.fieldCatalog = value;
    }

    /**
     * Gets the value of the create property.
     * 
     * @return
     *     possible object is
     *     {@link Create }
     *     
     */
    public Create getCreate() {
        return create;
    }

    /**
     * Sets the value of the create property.
     * 
     * @param value
     *     allowed object is
     *     {@link Create }
     *     
     */
    public void setCreate(Create value) {
        this.create = value;
    }

    /**
     * Gets the value of the view property.
     * 
     * @return
     *     possible object is
     *     {@link View }
     *     
     */
    public View getView() {
        return view;
    }

    /**
     * Sets the value of the view property.
     * 
     * @param value
     *     allowed object is
     *     {@link View }
     *     
     */
    public void setView(View value) {
        this.view = value;
    }

    /**
     * Gets the value of the edit property.
     * 
     * @return
     *     possible object is
     *     {@link Edit }
     *     
     */
    public Edit getEdit() {
        return edit;
    }

    /**
     * Sets the value of the edit property.
     * 
     * @param value
     *     allowed object is
     *     {@link Edit }
     *     
     */
    public void setEdit(Edit value) {
        this.edit = value;
    }

    /**
     * Gets the value of the delete property.
     * 
     * @return
     *     possible object is
     *     {@link Delete }
     *     
     */
    public Delete getDelete() {
        return delete;
    }

    /**
     * Sets the value of the delete property.
     * 
     * @param value
     *     allowed object is
     *     {@link Delete }
     *     
     */
    public void setDelete(Delete value) {
        this.delete = value;
    }

    /**
     * Gets the value of the fieldAccess property.
     * 
     * @return
     *     possible object is
     *     {@link FieldAccess }
     *     
     */
    public FieldAccess getFieldAccess() {
        return fieldAccess;
    }

    /**
     * Sets the value of the fieldAccess property.
     * 
     * @param value
     *     allowed object is
     *     {@link FieldAccess }
     *     
     */
    public void setFieldAccess(FieldAccess value) {
        this.fieldAccess = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the records property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRecords() {
        return records;
    }

    /**
     * Sets the value of the records property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRecords(Integer value) {
        this.records = value;
    }

    /**
     * Gets the value of the shadow property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShadow() {
        return shadow;
    }

    /**
     * Sets the value of the shadow property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShadow(String value) {
        this.shadow = value;
    }

}
