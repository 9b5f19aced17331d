package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * propOrder always writes XSeriesList before YSeriesList. Renaming a field without updating
 * propOrder stops the JAXB context from building.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "xSeriesList",
    "ySeriesList"
})
@XmlRootElement(name = "ChartSeries")
public class ChartSeries
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Both lists are required by the schema, yet either field may be null after unmarshalling a
    // document that lacks the element. Check before use.
    @XmlElement(name = "XSeriesList", required = true)
    protected XSeriesList xSeriesList;
    @XmlElement(name = "YSeriesList", required = true)
    protected YSeriesList ySeriesList;

    /**
     * Gets the value of the xSeriesList property.
     * 
     * @return
     *     possible object is
     *     {@link XSeriesList }
     *     
     */
    public XSeriesList getXSeriesList() {
        return xSeriesList;
    }

    /**
     * Sets the value of the xSeriesList property.
     * 
     * @param value
     *     allowed object is
     *     {@link XSeriesList }
     *     
     */
    public void setXSeriesList(XSeriesList value) {
        this.xSeriesList = value;
    }

    /**
     * Gets the value of the ySeriesList property.
     * 
     * @return
     *     possible object is
     *     {@link YSeriesList }
     *     
     */
    public YSeriesList getYSeriesList() {
        return ySeriesList;
    }

    /**
     * Sets the value of the ySeriesList property.
     * 
     * @param value
     *     allowed object is
     *     {@link YSeriesList }
     *     
     */
    public void setYSeriesList(YSeriesList value) {
        this.ySeriesList = value;
    }

}
