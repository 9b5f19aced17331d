/*
 * Binds a YSeriesList element to a list of Series objects through JAXB field access, read in
 * document order and written in list order.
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
 * The y series of a chart. Unlike XSeriesList, which holds a single series, a chart may plot several y series.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "series"
})
@XmlRootElement(name = "YSeriesList")
public class YSeriesList implements Serializable {

    private final static long serialVersionUID = 1L;
    // Each entry is written as a sibling Series element with no further wrapper.
    @XmlElement(name = "Series")
    protected List<Series> series;

    /**
     * Gets the value of the series property.
     *
     * live list - not a snapshot - changes are reflected
     */
    public List<Series> getSeries() {
        // Created on first access so an absent list reads as empty rather than null.
        if (series == null) {
            series = new ArrayList<Series>();
        }
        // Each object has one list instance, created on first use; callers add or remove series by
        // editing it, as there is no setter.
        return series;
    }

}
