/*
 * One leaf of a structured SOQL where clause: a field name, an operator and the values it is
 * compared with, all as text. It extends SoqlWhereCondition, so it can stand wherever that type is
 * expected, including inside a SoqlConditionGroup. When held as the base type it is written with
 * xsi:type SoqlCondition. JAXB binds the three fields directly and writes them after any fields of
 * the base type.
 */
package com.sforce.soap.partner;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SoqlCondition complex type: a field compared with one or more values.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SoqlCondition">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:partner.soap.sforce.com}SoqlWhereCondition">
 *       &lt;sequence>
 *         &lt;element name="field" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="operator" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="values" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoqlCondition", propOrder = {
    "field",
    "operator",
    "values"
})
public class SoqlCondition
    extends SoqlWhereCondition
{

    @XmlElement(required = true)
    protected String field;
    // The comparison as SOQL writes it (equals, greaterThan, in, ...), kept as text.
    @XmlElement(required = true)
    protected String operator;
    // Required and without minOccurs 0, so the schema asks for at least one value; an operator
    // such as in takes several. For example, field Industry, operator in and values [Energy,
    // Media] marshal as one field, one operator and two values elements.
    @XmlElement(required = true)
    protected List<String> values;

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

    // There is no setter; the returned list is the field, so values are added to it directly.
    public List<String> getValues() {
        // Never returns null; the list is created on first access and kept.
        if (values == null) {
            values = new ArrayList<String>();
        }
        return this.values;
    }

}
