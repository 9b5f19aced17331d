package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * File references and ODBC data sources share one list, so their relative document order survives
 * a read followed by a write.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fileReferenceOrOdbcDataSource"
})
@XmlRootElement(name = "FileReferenceCatalog")
public class FileReferenceCatalog implements Serializable {

    private static final long serialVersionUID = 1L;
    // The element name picks the class: FileReference elements become FileReference objects, and
    // OdbcDataSource elements become OdbcDataSource objects. An object of any other type added to
    // the list cannot be marshalled.
    @XmlElements(value = {
        @XmlElement(name = "FileReference", type = FileReference.class),
        @XmlElement(name = "OdbcDataSource", type = OdbcDataSource.class)
    })
    protected List<Object> fileReferenceOrOdbcDataSource;

    /**
     * Gets the value of the fileReferenceOrOdbcDataSource property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the fileReferenceOrOdbcDataSource property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFileReferenceOrOdbcDataSource().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link FileReference } {@link OdbcDataSource }
     *
     *
     */
    public List<Object> getFileReferenceOrOdbcDataSource() {
        // The list is created on first access, so this getter never returns null, even for a
        // catalog with no children.
        if (fileReferenceOrOdbcDataSource == null) {
            fileReferenceOrOdbcDataSource = new ArrayList<Object>();
        }
        return this.fileReferenceOrOdbcDataSource;
    }

}
