/*
 * Binds a Parameters XML element through JAXB field access: a required Count attribute and a
 * collection of P children, each wrapping a Calculation.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "count",
    "p"
})
@XmlRootElement(name = "Parameters")
public class Parameters implements Serializable {

    private static final long serialVersionUID = 1L;
    // Count is stored on its own, and nothing in this class keeps it equal to the number of P
    // entries, so callers must update both.
    @XmlAttribute(name = "Count", required = true)
    protected int count;
    // Starts as an empty ArrayList, so getP returns null only after setP stores null.
    @XmlElement(name = "P", required = true)
    private Collection<P> p = new ArrayList<>();

    /**
     * @return the serialVersionUID
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @return the p
     */
    public Collection<P> getP() {
        // Returns the live collection, so adding to it changes what gets marshalled.
        return p;
    }

    /**
     * @param p the p to set
     */
    public void setP(Collection<P> p) {
        this.p = p;
    }

}
