package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Both fields share the Axis type, so only the element names XAxisList and YAxisList tell them
 * apart. Keep names and propOrder in step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "xAxisList",
    "yAxisList"
})
@XmlRootElement(name = "ChartAxis")
public class ChartAxis
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Required by the schema, but a document lacking it still unmarshals with this field null
    // unless schema validation is enabled.
    @XmlElement(name = "XAxisList", required = true)
    protected Axis xAxisList;
    @XmlElement(name = "YAxisList", required = true)
    protected Axis yAxisList;

    /**
     * Gets the value of the xAxisList property.
     * 
     * @return
     *     possible object is
     *     {@link Axis }
     *     
     */
    public Axis getXAxisList() {
        return xAxisList;
    }

    /**
     * Sets the value of the xAxisList property.
     * 
     * @param value
     *     allowed object is
     *     {@link Axis }
     *     
     */
    public void setXAxisList(Axis value) {
        this.xAxisList = value;
    }

    /**
     * Gets the value of the yAxisList property.
     * 
     * @return
     *     possible object is
     *     {@link Axis }
     *     
     */
    public Axis getYAxisList() {
        return yAxisList;
    }

    /**
     * Sets the value of the yAxisList property.
     * 
     * @param value
     *     allowed object is
     *     {@link Axis }
     *     
     */
    public void setYAxisList(Axis value) {
        this.yAxisList = value;
    }

}
