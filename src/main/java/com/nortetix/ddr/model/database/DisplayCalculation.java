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
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Chunk" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "chunk"
})
@XmlRootElement(name = "DisplayCalculation")
public class DisplayCalculation implements Serializable {

	// Anonymous type bound by field. Keep serialVersionUID unchanged so older serialized forms can
	// still be read.
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Chunk")
    protected List<Chunk> chunk;

    /**
     * Gets the value of the chunk property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the chunk property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getChunk().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Chunk }
     * 
     * 
     */
    public List<Chunk> getChunk() {
        // Created lazily, so an object with no Chunk children holds null until first asked, while
        // callers always get a list and never null. An empty list marshals to no Chunk elements at
        // all.
        if (chunk == null) {
            chunk = new ArrayList<Chunk>();
        }
        return this.chunk;
    }

}
