/*
 * Binds a Query element as one mixed list, which JAXB fills in document order and writes back in
 * the same order. Callers tell the entries apart by their type.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The find requests of a Perform Find step, one RequestRow per request, or the query text of an
 * import profile. The content is mixed, so text between the rows is kept as String entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "Query")
public class Query implements Serializable {

    private final static long serialVersionUID = 1L;
    // Only RequestRow children are bound as objects; the element ref lets JAXB pick them out by
    // element name among the text runs.
    @XmlElementRef(name = "RequestRow", type = RequestRow.class)
    @XmlMixed
    protected List<Object> content;

    /**
     * Gets the value of the content property: {@link RequestRow} and {@link String} entries in
     * document order.
     *
     * live list - not a snapshot - changes are reflected
     */
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        // Removing String entries removes the text between rows from the written output, and a
        // RequestRow added to the list is written where it sits in the list.
        return content;
    }

}
