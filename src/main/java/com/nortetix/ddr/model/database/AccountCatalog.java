/*
 * Binds an AccountCatalog element to a list of Account objects through JAXB field access, so JAXB
 * fills and reads the field directly and the getter only serves callers. Marshalling writes the
 * accounts in list order.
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
 * The accounts of a file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "account"
})
@XmlRootElement(name = "AccountCatalog")
public class AccountCatalog implements Serializable {

    private final static long serialVersionUID = 1L;
    // Each entry is written as a sibling Account element with no further wrapper.
    @XmlElement(name = "Account")
    protected List<Account> account;

    /**
     * Gets the value of the account property.
     *
     * live list - not a snapshot - changes are reflected
     */
    public List<Account> getAccount() {
        // Created on first access so an absent list reads as empty rather than null.
        if (account == null) {
            account = new ArrayList<Account>();
        }
        // There is no setter; callers change the accounts by editing this returned list.
        return account;
    }

}
