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
 * Holds PrivilegeSet entries in document order. It has the same shape as PrivilegeSetList but a
 * different root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"privilegeSet"})
@XmlRootElement(name = "PrivilegesCatalog")
public class PrivilegesCatalog implements Serializable {

    private final static long serialVersionUID = 1L;

    // This stays null until the getter is first called or JAXB fills it. Required is not enforced,
    // so XML with no PrivilegeSet yields an empty list.
    @XmlElement(name = "PrivilegeSet", required = true)
    protected List<PrivilegeSet> privilegeSet;

    /**
     * Gets the value of the privilegeSet property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the privilegeSet property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPrivilegeSet().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PrivilegeSet }
     * 
     * 
     */
    public List<PrivilegeSet> getPrivilegeSet() {
        // Lazy creation means the getter never returns null. Callers add to the returned list
        // directly.
        if (privilegeSet == null) {
            privilegeSet = new ArrayList<PrivilegeSet>();
        }
        return this.privilegeSet;
    }

}
