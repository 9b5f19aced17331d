/*
 * Wraps the single required Script child of an OnClose XML element, which JAXB binds through the
 * field rather than through the accessors.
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
    "script"
})
@XmlRootElement(name = "OnClose")
public class OnClose implements Serializable{

    // This value must stay fixed for serialized copies to remain readable.
    private static final long serialVersionUID = 1L;

	// Without schema validation, an OnClose element that lacks a Script unmarshals with this field
	// left null.
	@XmlElement(name = "Script", required = true)
    protected Script script;

    /**
     * 
     * @return
     *     possible object is
     *     {@link Script }
     */
    public Script getScript() {
        return script;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Script }
     */
    public void setScript(Script value) {
        this.script = value;
    }

}
