/*
 * Binds an OnOpen XML element with Account, Script and Layout children, which propOrder writes in
 * exactly that order. JAXB fills the three fields directly, and the plain accessors hand out the
 * stored references unchanged.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Each propOrder entry must name a bound field, so renaming a field requires updating this list,
 * or JAXB context creation fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "account",
    "script",
    "layout"
})
@XmlRootElement(name = "OnOpen")
public class OnOpen implements Serializable{
	
    private static final long serialVersionUID = 1L;

	@XmlElement(name = "Account", required = true)
    protected Account account;

	@XmlElement(name = "Script", required = true)
    protected Script script;

	@XmlElement(name = "Layout", required = true)
    protected Layout layout;


    public Account getAccount() {
        return account;
    }

    public void setAccount(Account value) {
        this.account = value;
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script value) {
        this.script = value;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout value) {
        this.layout = value;
    }

}
