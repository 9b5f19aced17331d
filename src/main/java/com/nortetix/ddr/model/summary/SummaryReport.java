package com.nortetix.ddr.model.summary;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Root type for an FMPReport document. The XML root name differs from the class name, so lookups
 * by element name must use FMPReport.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "file"
})
@XmlRootElement(name = "FMPReport")
public class SummaryReport implements Serializable {

    private final static long serialVersionUID = 1L;
    // Each File element read is appended in document order. An empty list marshals no File
    // elements, although the schema marks them required.
    @XmlElement(name = "File", required = true)
    protected List<File> file;
    // Date and time are kept as raw strings. Nothing here parses them or checks their format.
    @XmlAttribute(required = true)
    protected String creationDate;
    @XmlAttribute(required = true)
    protected String creationTime;
    // type and version are whitespace-collapsed on read, so surrounding spaces are dropped.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String type;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String version;

    /**
     * Gets the value of the file property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the
     * JAXB object. This is why there is not a <CODE>set</CODE> method for the file property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getFile().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link File }
     * </p>
     * 
     * @return <code>List<File></code>
     */
    public List<File> getFile() {
        // Created lazily so callers never get null. With field access, JAXB fills the field
        // directly during unmarshal.
        if (this.file == null) {
            this.file = new ArrayList<File>();
        }
        return this.file;
    }

    /**
     * Gets the value of the creationDate property.
     * 
     * @return possible object is {@link String }
     */
    public String getCreationDate() {
        return this.creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setCreationDate(String value) {
        this.creationDate = value;
    }

    /**
     * Gets the value of the creationTime property.
     * 
     * @return possible object is {@link String }
     */
    public String getCreationTime() {
        return this.creationTime;
    }

    /**
     * Sets the value of the creationTime property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setCreationTime(String value) {
        this.creationTime = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return possible object is {@link String }
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setVersion(String value) {
        this.version = value;
    }

}
