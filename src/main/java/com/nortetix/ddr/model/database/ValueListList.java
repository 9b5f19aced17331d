package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Same shape as ValueListCatalog but with a different root element name. The root name decides
 * which of the two classes a parsed document becomes, so they are not interchangeable.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "valueList"
})
@XmlRootElement(name = "ValueListList")
public class ValueListList implements Serializable {

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "ValueList", required = true)
    protected List<ValueList> valueList;


    public ValueListList() {
        super();
    }

    /**
     * Gets the value of the valueList property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the valueList property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValueList().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValueList }
     *
     *
     */
    public List<ValueList> getValueList() {
        // Created on first call, so an absent list reads as empty. There is no setter; entries are
        // added through the returned list, which is the stored one.
        if (valueList == null) {
            valueList = new ArrayList<ValueList>();
        }
        return this.valueList;
    }

}
