/*
 * Binds the SummaryInfo element. The summarised field and an optional additional field are child
 * elements, written in that order. Three required NCName attributes, operation,
 * restartForEachSortedGroup and summarizeRepetition, are kept as Strings. JAXB accesses every
 * field directly, and the accessors only expose them to Java callers.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "summaryField", "additionalField" })
@XmlRootElement(name = "SummaryInfo")
public class SummaryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "SummaryField", required = true)
    protected SummaryField summaryField;
    // Not required, so this is null whenever the AdditionalField element is absent from the input.
    @XmlElement(name = "AdditionalField")
    protected AdditionalField additionalField;
    // Each of the three attributes is converted by Adapter1 when read and written. This class
    // checks none of them against a set of allowed words, so callers comparing them must handle
    // whatever String Adapter1 yields, including null.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String operation;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String restartForEachSortedGroup;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String summarizeRepetition;

    public SummaryInfo() 
    {
    }

    public SummaryField getSummaryField() 
    {
        return summaryField;
    }

    public void setSummaryField(SummaryField value) 
    {
        this.summaryField = value;
    }

    public AdditionalField getAdditionalField() 
    {
        return additionalField;
    }

    public void setAdditionalField(AdditionalField value) 
    {
        this.additionalField = value;
    }

    public String getOperation() 
    {
        return operation;
    }

    public void setOperation(String value) 
    {
        this.operation = value;
    }

    public String getRestartForEachSortedGroup() 
    {
        return restartForEachSortedGroup;
    }

    public void setRestartForEachSortedGroup(String value) 
    {
        this.restartForEachSortedGroup = value;
    }

    public String getSummarizeRepetition() 
    {
        return summarizeRepetition;
    }

    public void setSummarizeRepetition(String value) 
    {
        this.summarizeRepetition = value;
    }
}
