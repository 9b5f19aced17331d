package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Attributes only, with no child elements, so there is no propOrder. All seven attributes are
 * marked required, yet any of them can be null on an object built in code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "FilterTables")
public class FilterTables implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * catalogName, schemaName and tableName keep their attribute text without an adapter. The
     * anySimpleType schema type imposes no format.
     */
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String catalogName;
    /**
     * The retrieve flags are stored as strings, not booleans. Whatever Adapter1 yields is kept, so
     * code that reads them must compare exact string values.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String retrieveSystemTables;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String retrieveTables;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String retrieveViews;
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String schemaName;
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String tableName;
    /**
     * typeBasedFilter shares Adapter1 with the three retrieve flags and with other Adapter1 fields
     * in this package, so a change to that adapter alters all of them.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String typeBasedFilter;

    /**
     * Gets the value of the catalogName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getCatalogName() {
        return catalogName;
    }

    /**
     * Sets the value of the catalogName property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setCatalogName(String value) {
        this.catalogName = value;
    }

    /**
     * Gets the value of the retrieveSystemTables property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getRetrieveSystemTables() {
        return retrieveSystemTables;
    }

    /**
     * Sets the value of the retrieveSystemTables property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setRetrieveSystemTables(String value) {
        this.retrieveSystemTables = value;
    }

    /**
     * Gets the value of the retrieveTables property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getRetrieveTables() {
        return retrieveTables;
    }

    /**
     * Sets the value of the retrieveTables property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setRetrieveTables(String value) {
        this.retrieveTables = value;
    }

    /**
     * Gets the value of the retrieveViews property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getRetrieveViews() {
        return retrieveViews;
    }

    /**
     * Sets the value of the retrieveViews property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setRetrieveViews(String value) {
        this.retrieveViews = value;
    }

    /**
     * Gets the value of the schemaName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Sets the value of the schemaName property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setSchemaName(String value) {
        this.schemaName = value;
    }

    /**
     * Gets the value of the tableName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Sets the value of the tableName property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTableName(String value) {
        this.tableName = value;
    }

    /**
     * Gets the value of the typeBasedFilter property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTypeBasedFilter() {
        return typeBasedFilter;
    }

    /**
     * Sets the value of the typeBasedFilter property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTypeBasedFilter(String value) {
        this.typeBasedFilter = value;
    }

}
