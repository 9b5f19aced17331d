/*
 * Combines other where conditions under a single conjunction, and since a group is itself a
 * SoqlWhereCondition, groups can nest to any depth. A clause such as A and (B or C) becomes an and
 * group whose conditions are A and an or group holding B and C. Only the conjunction has a setter;
 * members are added through getConditions.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SoqlConditionGroup complex type: conditions joined by one conjunction.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SoqlConditionGroup">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:partner.soap.sforce.com}SoqlWhereCondition">
 *       &lt;sequence>
 *         &lt;element name="conditions" type="{urn:partner.soap.sforce.com}SoqlWhereCondition" maxOccurs="unbounded"/>
 *         &lt;element name="conjunction" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoqlConditionGroup", propOrder = {
    "conditions",
    "conjunction"
})
public class SoqlConditionGroup
    extends SoqlWhereCondition
{

    // Typed as the base class so a group can hold any condition; JAXB writes each subtype with
    // xsi:type.
    @XmlElement(required = true)
    protected List<SoqlWhereCondition> conditions;
    // "and" or "or".
    @XmlElement(required = true)
    protected String conjunction;

    // Returns the live field. The schema requires at least one condition, and the order of this
    // list is the order in which members are written.
    public List<SoqlWhereCondition> getConditions() {
        // Never returns null; the list is created on first access and kept.
        if (conditions == null) {
            conditions = new ArrayList<SoqlWhereCondition>();
        }
        return this.conditions;
    }

    // One conjunction applies to every member of this group, so mixing and with or needs a nested
    // group.
    public String getConjunction() {
        return conjunction;
    }

    public void setConjunction(String value) {
        this.conjunction = value;
    }

}
