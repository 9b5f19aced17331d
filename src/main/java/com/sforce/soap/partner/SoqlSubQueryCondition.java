/*
 * A where condition that tests a field against another query instead of a list of values, usable
 * anywhere a SoqlWhereCondition fits, including in a SoqlConditionGroup. Unlike SoqlCondition it
 * holds one subQuery string in place of values, so it has plain getters and setters and no list.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SoqlSubQueryCondition complex type: a field compared with the results of a
 * nested SOQL query.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SoqlSubQueryCondition">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:partner.soap.sforce.com}SoqlWhereCondition">
 *       &lt;sequence>
 *         &lt;element name="field" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="operator" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="subQuery" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoqlSubQueryCondition", propOrder = {
    "field",
    "operator",
    "subQuery"
})
public class SoqlSubQueryCondition
    extends SoqlWhereCondition
{

    // The field looked up in the subquery's results, for example AccountId with subQuery SELECT Id
    // FROM Account.
    @XmlElement(required = true)
    protected String field;
    // "in" or "notIn", kept as text.
    @XmlElement(required = true)
    protected String operator;
    // The nested query as raw SOQL text; nothing in this class parses or checks it.
    @XmlElement(required = true)
    protected String subQuery;

    public String getField() {
        return field;
    }

    public void setField(String value) {
        this.field = value;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String value) {
        this.operator = value;
    }

    public String getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(String value) {
        this.subQuery = value;
    }

}
