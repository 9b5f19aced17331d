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
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}ExportEntry" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "exportEntry" })
@XmlRootElement(name = "ExportEntries")
public class ExportEntries implements Serializable {

	// The schema requires at least one ExportEntry, since minOccurs defaults to one.
	private static final long serialVersionUID = 1L;
	@XmlElement(name = "ExportEntry", required = true)
	protected List<ExportEntry> exportEntry;

	/**
	 * Gets the value of the exportEntry property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the exportEntry property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getExportEntry().add(newItem);
	 * </pre>
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ExportEntry }
	 * 
	 */
	public List<ExportEntry> getExportEntry() {
		// Created lazily, so callers never see null. An empty list still marshals to an
		// ExportEntries with no entries, so callers must add at least one entry for the output to
		// match the schema.
		if (exportEntry == null) {
			exportEntry = new ArrayList<ExportEntry>();
		}
		return this.exportEntry;
	}

}
