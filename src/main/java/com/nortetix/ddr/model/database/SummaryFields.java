/*
 * Binds a SummaryFields element to its Field children through JAXB field access. The rule about
 * the step's export entries is not checked here; the list accepts any fields, including none.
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
 * The group-by fields of an Export Records step; the step's export entries must name at least one field when this is set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "field"
})
@XmlRootElement(name = "SummaryFields")
public class SummaryFields implements Serializable {

    private final static long serialVersionUID = 1L;
    // Each entry is written as a sibling Field element with no further wrapper.
    @XmlElement(name = "Field")
    protected List<Field> field;

    /**
     * Gets the value of the field property.
     *
     * live list - not a snapshot - changes are reflected
     */
    public List<Field> getField() {
        // Created on first access so an absent list reads as empty rather than null.
        if (field == null) {
            field = new ArrayList<Field>();
        }
        // Edits to this returned list are what marshalling writes back.
        return field;
    }

}
