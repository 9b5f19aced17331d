/*
 * Binds the External XML element to one FileReference child and an optional ValueList child,
 * written in that order; JAXB reads and writes the fields directly, and the accessors only get or
 * set them.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fileReference",
    "valueList"
})
@XmlRootElement(name = "External")
public class External implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "FileReference", required = true)
    protected FileReference fileReference;
    // Not marked required, so this stays null when the element has no ValueList child.
    @XmlElement(name = "ValueList")
    protected ValueList valueList;

    public FileReference getFileReference() {
        return fileReference;
    }

    public void setFileReference(FileReference value) {
        this.fileReference = value;
    }

    public ValueList getValueList() {
        return valueList;
    }

    public void setValueList(ValueList value) {
        this.valueList = value;
    }

}
