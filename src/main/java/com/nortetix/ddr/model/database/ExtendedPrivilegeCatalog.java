/*
 * Maps the ExtendedPrivilegeCatalog XML element to a list of ExtendedPrivilege children for JAXB;
 * the list is created on first access and has no setter, so it is filled or edited in place.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "extendedPrivilege"
})
@XmlRootElement(name = "ExtendedPrivilegeCatalog")
public class ExtendedPrivilegeCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "ExtendedPrivilege", required = true)
    protected List<ExtendedPrivilege> extendedPrivilege;

    // Returns the live list, not a copy, so adding to it changes what is marshalled; it never
    // returns null.
    public List<ExtendedPrivilege> getExtendedPrivilege() {
        if (extendedPrivilege == null) {
            extendedPrivilege = new ArrayList<ExtendedPrivilege>();
        }
        return this.extendedPrivilege;
    }

}
