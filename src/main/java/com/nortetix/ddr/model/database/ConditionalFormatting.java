/*
 * Binds a ConditionalFormatting element to a list of Item objects, which JAXB fills and writes
 * through the field, keeping the items in document order. Callers read and change the formats only
 * through the list that getItem returns.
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

/**
 * The conditional formats of a layout object. Each item pairs a condition with the format applied when it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "item"
})
@XmlRootElement(name = "ConditionalFormatting")
public class ConditionalFormatting implements Serializable {

    private final static long serialVersionUID = 1L;
    // Each entry is written as a sibling Item element with no further wrapper.
    @XmlElement(name = "Item")
    protected List<Item> item;

    /**
     * Gets the value of the item property.
     *
     * live list - not a snapshot - changes are reflected
     */
    public List<Item> getItem() {
        // Created on first access so an absent list reads as empty rather than null.
        if (item == null) {
            item = new ArrayList<Item>();
        }
        // The same list instance is returned on every call, so edits made by one caller are seen
        // by all later ones.
        return item;
    }

}
