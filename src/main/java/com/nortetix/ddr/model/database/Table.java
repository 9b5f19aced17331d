/*
 * Binds a Table element that identifies a table by id and name. It may point at a base table and
 * at an external source through FileReference or OdbcDataSource children, with FileReference
 * written first. String attributes are stored as read, while the two ids are converted to Integers
 * by Adapter2.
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
@XmlType(name = "", propOrder = { "fileReference", "odbcDataSource" })
@XmlRootElement(name = "Table")
public class Table implements Serializable {
    private static final long serialVersionUID = 1L;

    // Both children are optional and independent: either, both or neither may be set, and nothing
    // here makes them exclusive.
    @XmlElement(name = "FileReference")
    protected FileReference fileReference;

    @XmlElement(name = "OdbcDataSource")
    protected OdbcDataSource odbcDataSource;

    // anySimpleType puts no schema constraint on this text, so any attribute value is kept as-is.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String baseTable;

    // Optional, so null means the attribute was absent. It is separate from baseTable, and nothing
    // here keeps the two consistent.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer baseTableId;

    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String color;

    // id and name are the only required attributes, yet the setters still accept null.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer id;

    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;

    public Table() 
    {
    }

    public FileReference getFileReference() 
    {
        return fileReference;
    }

    public void setFileReference(FileReference value) 
    {
        this.fileReference = value;
    }

    public OdbcDataSource getOdbcDataSource() 
    {
        return odbcDataSource;
    }

    public void setOdbcDataSource(OdbcDataSource value) 
    {
        this.odbcDataSource = value;
    }

    public String getBaseTable() 
    {
        return baseTable;
    }

    public void setBaseTable(String value) 
    {
        this.baseTable = value;
    }

    public Integer getBaseTableId() 
    {
        return baseTableId;
    }

    public void setBaseTableId(Integer value) 
    {
        this.baseTableId = value;
    }

    public String getColor() 
    {
        return color;
    }

    public void setColor(String value) 
    {
        this.color = value;
    }

    public Integer getId() 
    {
        return id;
    }

    public void setId(Integer value) 
    {
        this.id = value;
    }

    public String getName() 
    {
        return this.name;
    }

    public void setName(String value) 
    {
        this.name = value;
    }
}
