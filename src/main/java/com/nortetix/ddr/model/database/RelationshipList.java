/*
 * Binds a RelationshipList element to a list of Relationship objects through JAXB field access.
 * Reading fills the list in document order, and writing emits it in list order.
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
 * The relationships of a relationship graph, each joining a left and a right table occurrence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "relationship"
})
@XmlRootElement(name = "RelationshipList")
public class RelationshipList implements Serializable {

    private final static long serialVersionUID = 1L;
    // Each entry is written as a sibling Relationship element with no further wrapper.
    @XmlElement(name = "Relationship")
    protected List<Relationship> relationship;

    /**
     * Gets the value of the relationship property.
     *
     * live list - not a snapshot - changes are reflected
     */
    public List<Relationship> getRelationship() {
        // Created on first access so an absent list reads as empty rather than null.
        if (relationship == null) {
            relationship = new ArrayList<Relationship>();
        }
        // The list is live and shared by every caller; with no setter, editing it is the only way
        // to change the relationships.
        return relationship;
    }

}
