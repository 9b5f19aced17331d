/*
 * JAXB binding for a ValueListCatalog root element holding ValueList children, which unmarshalling
 * writes straight into the field; getValueList is the only way to read or change them.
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
@XmlType(name = "", propOrder = {
        "valueList"
})
@XmlRootElement(name = "ValueListCatalog")
public class ValueListCatalog implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "ValueList", required = true)
    protected List<ValueList> valueList;

    public ValueListCatalog() {
        super();
    }

    /**
     * Gets the value of the valueList property.
     *
     * live list - not a snapshot - changes are reflected
     */
    public List<ValueList> getValueList() {
        // The list is created lazily, so a catalog with no ValueList children returns an empty
        // list, not null. The same live list comes back on later calls, so additions are kept.
        if (valueList == null) {
            valueList = new ArrayList<ValueList>();
        }
        return valueList;
    }

}
