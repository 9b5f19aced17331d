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
 * <p>Classe Java de anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "showRecordGroupDataWhenSorted",
    "sourceTable",
    "sortList"
})
@XmlRootElement(name = "SeriesSource")
public class SeriesSource implements Serializable {

	// Changing this value stops previously serialized SeriesSource objects from loading.
	private static final long serialVersionUID = 1L;
	// These two are child elements, not attributes, and their text content passes through Adapter1
	// into Strings. They are written in propOrder order, before SortList.
	@XmlElement(name = "ShowRecordGroupDataWhenSorted")
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String showRecordGroupDataWhenSorted;
    @XmlElement(name = "SourceTable")
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String sourceTable;
    // SortList is optional and null when absent.
    @XmlElement(name = "SortList")
    protected SortList sortList;
    // source is the only attribute and the only required item. It is anySimpleType with no
    // adapter, so its text is kept as read. The optional elements above can all be null at once.
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String source;

    /**
     * Obtém o valor da propriedade showRecordGroupDataWhenSorted.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShowRecordGroupDataWhenSorted() {
        // This is null when ShowRecordGroupDataWhenSorted was absent. The value is the adapted
        // text held as a String.
        return showRecordGroupDataWhenSorted;
    }

    /**
     * Define o valor da propriedade showRecordGroupDataWhenSorted.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShowRecordGroupDataWhenSorted(String value) {
        this.showRecordGroupDataWhenSorted = value;
    }

    /**
     * Obtém o valor da propriedade sourceTable.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourceTable() {
        return sourceTable;
    }

    /**
     * Define o valor da propriedade sourceTable.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourceTable(String value) {
        this.sourceTable = value;
    }

    /**
     * Obtém o valor da propriedade sortList.
     * 
     * @return
     *     possible object is
     *     {@link SortList }
     *     
     */
    public SortList getSortList() {
        return sortList;
    }

    /**
     * Define o valor da propriedade sortList.
     * 
     * @param value
     *     allowed object is
     *     {@link SortList }
     *     
     */
    public void setSortList(SortList value) {
        this.sortList = value;
    }

    /**
     * Obtém o valor da propriedade source.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSource() {
        return source;
    }

    /**
     * Define o valor da propriedade source.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSource(String value) {
        this.source = value;
    }

}
