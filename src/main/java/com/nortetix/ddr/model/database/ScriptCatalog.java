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
 * <p>Classe Java de anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "groupOrScript"
})
@XmlRootElement(name = "ScriptCatalog")
public class ScriptCatalog implements Serializable {

	private static final long serialVersionUID = 1L;
	// Each list item gets its element name from its runtime class: Script writes "Script" and
	// Group writes "Group". Document order is kept, so groups and scripts stay interleaved as
	// read. Only these two classes have an element name here, although the list type accepts any
	// Serializable.
	@XmlElements({
        @XmlElement(name = "Script", type = Script.class),
        @XmlElement(name = "Group", type = Group.class)
    })
    protected List<Serializable> groupOrScript;

    /**
     * Gets the value of the groupOrScript property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the groupOrScript property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGroupOrScript().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Script }
     * {@link Group }
     * 
     * 
     */
    public List<Serializable> getGroupOrScript() {
        // The list is created lazily so callers never get null.
        if (groupOrScript == null) {
            groupOrScript = new ArrayList<Serializable>();
        }
        return this.groupOrScript;
    }

}
