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
@XmlType(name = "", propOrder = {
    "baseTable"
})
@XmlRootElement(name = "BaseTableCatalog")
public class BaseTableCatalog
    implements Serializable
{

	private static final long serialVersionUID = 1L;
	// There is no setter. Callers add or remove tables through the list returned by the getter.
	@XmlElement(name = "BaseTable", required = true)
    protected List<BaseTable> baseTable;

    /**
     * Gets the value of the baseTable property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the baseTable property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBaseTable().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BaseTable }
     * 
     * 
     */
    public List<BaseTable> getBaseTable() {
        // The list is created on first access, so the getter never returns null. A catalog read
        // from XML with no BaseTable elements still returns an empty, modifiable list.
        if (baseTable == null) {
            baseTable = new ArrayList<BaseTable>();
        }
        return this.baseTable;
    }

}
