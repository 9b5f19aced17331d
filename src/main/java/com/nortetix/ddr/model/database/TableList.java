/*
 * Binds a TableList element holding repeated BaseTable and Table children. propOrder writes every
 * BaseTable before any Table, so any interleaving in the input is not kept on output.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "baseTable", "table" })
@XmlRootElement(name = "TableList")
public class TableList implements Serializable {
    private static final long serialVersionUID = 1L;
    @XmlElement(name = "BaseTable")
    protected List<BaseTable> baseTable;
    @XmlElement(name = "Table")
    protected List<Table> table;

    public TableList() 
    {
    }

    // Both getters create their list on first use and return the live field, so callers add
    // entries through the returned list; there are no setters.
    public List<BaseTable> getBaseTable() 
    {
        if (this.baseTable == null) 
        {
            this.baseTable = new ArrayList();
        }

        return this.baseTable;
    }

    public List<Table> getTable() 
    {
        if (table == null) 
        {
            table = new ArrayList();
        }

        return this.table;
    }
}
