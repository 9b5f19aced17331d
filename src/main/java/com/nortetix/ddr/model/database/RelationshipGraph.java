package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}TableList"/>
 *         &lt;element ref="{}RelationshipList"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tableList",
    "relationshipList"
})
@XmlRootElement(name = "RelationshipGraph")
public class RelationshipGraph implements Serializable{

	// Changing this number makes instances serialized before the change fail to deserialize. Java
	// serialization also needs the TableList and RelationshipList objects held here to be
	// serializable.
	private static final long serialVersionUID = 1L;
	// With field access, JAXB reads and writes these fields directly, so the names in propOrder
	// must match the field names. Setters are not called during unmarshalling.
	@XmlElement(name = "TableList", required = true)
    protected TableList tableList;
    // Marshalled after TableList because of propOrder. A null value leaves the element out.
    @XmlElement(name = "RelationshipList", required = true)
    protected RelationshipList relationshipList;

    /**
     * Gets the value of the tableList property.
     * 
     * @return
     *     possible object is
     *     {@link TableList }
     *     
     */
    public TableList getTableList() {
        return tableList;
    }

    /**
     * Sets the value of the tableList property.
     * 
     * @param value
     *     allowed object is
     *     {@link TableList }
     *     
     */
    public void setTableList(TableList value) {
        this.tableList = value;
    }

    /**
     * Gets the value of the relationshipList property.
     * 
     * @return
     *     possible object is
     *     {@link RelationshipList }
     *     
     */
    public RelationshipList getRelationshipList() {
        return relationshipList;
    }

    /**
     * Sets the value of the relationshipList property.
     * 
     * @param value
     *     allowed object is
     *     {@link RelationshipList }
     *     
     */
    public void setRelationshipList(RelationshipList value) {
        this.relationshipList = value;
    }

}
