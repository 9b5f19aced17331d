package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Elements are written as LeftTable, RightTable, then JoinPredicateList. Reordering propOrder
 * changes the output order, and adding an element field without listing it there makes JAXB
 * context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"leftTable", "rightTable", "joinPredicateList"})
@XmlRootElement(name = "Relationship")
public class Relationship implements Serializable {

    // Changing this value stops instances serialized with the old value from being read back.
    private final static long serialVersionUID = 1L;

    // All three elements and id are required only in the schema. Nothing here checks them, so any
    // may be null after unmarshalling incomplete XML.
    @XmlElement(name = "LeftTable", required = true)
    protected LeftTable leftTable;
    @XmlElement(name = "RightTable", required = true)
    protected RightTable rightTable;
    @XmlElement(name = "JoinPredicateList", required = true)
    protected JoinPredicateList joinPredicateList;
    // No name is given, so the attribute is written as "id", the field name. It is null when
    // absent, so check it before unboxing.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer id;

    /**
     * Gets the value of the leftTable property.
     * 
     * @return
     * possible object is
     * {@link LeftTable }
     *     
     */
    public LeftTable getLeftTable() {
        return leftTable;
    }

    /**
     * Sets the value of the leftTable property.
     * 
     * @param value
     * allowed object is
     * {@link LeftTable }
     *     
     */
    public void setLeftTable(LeftTable value) {
        this.leftTable = value;
    }

    /**
     * Gets the value of the rightTable property.
     * 
     * @return
     * possible object is
     * {@link RightTable }
     *     
     */
    public RightTable getRightTable() {
        return rightTable;
    }

    /**
     * Sets the value of the rightTable property.
     * 
     * @param value
     * allowed object is
     * {@link RightTable }
     *     
     */
    public void setRightTable(RightTable value) {
        this.rightTable = value;
    }

    /**
     * Gets the value of the joinPredicateList property.
     * 
     * @return
     * possible object is
     * {@link JoinPredicateList }
     *     
     */
    public JoinPredicateList getJoinPredicateList() {
        return joinPredicateList;
    }

    /**
     * Sets the value of the joinPredicateList property.
     * 
     * @param value
     * allowed object is
     * {@link JoinPredicateList }
     *     
     */
    public void setJoinPredicateList(JoinPredicateList value) {
        this.joinPredicateList = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

}
