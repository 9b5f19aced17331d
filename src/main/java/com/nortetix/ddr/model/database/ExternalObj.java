/*
 * Holds the ExternalObj XML element: up to eight optional child objects, bound field by field and
 * marshalled in the order set by propOrder, plus three required attributes. The Integer attributes
 * pass through Adapter2 and the string attribute through Adapter1 when moving between XML text and
 * Java values. Every accessor is a plain get or set with no checks, so any child that the XML
 * omits reads back as null.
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
@XmlType(name = "", propOrder = {
    "title",
    "seriesSource",
    "chartSeries",
    "visual",
    "legend",
    "chartAxis",
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "ExternalObj")
public class ExternalObj implements Serializable {

	private static final long serialVersionUID = 1L;

	// None of these children is marked required, so each getter may return null and callers must
	// check before descending into it.
	@XmlElement(name = "Title")
    protected Title title;
    @XmlElement(name = "SeriesSource")
    protected SeriesSource seriesSource;
    @XmlElement(name = "ChartSeries")
    protected ChartSeries chartSeries;
    @XmlElement(name = "Visual")
    protected Visual visual;
    @XmlElement(name = "Legend")
    protected Legend legend;
    @XmlElement(name = "ChartAxis")
    protected ChartAxis chartAxis;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;
    // Declared as a schema integer but held as a boxed Integer converted by Adapter2, so it can be
    // null before unmarshalling or after being set to null.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer externalFlagSet;
    // Required attribute typed as NCName in the schema; the Java value is whatever Adapter1 yields
    // for the attribute text.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String typeID;
    // Converted through Adapter2 in the same way as externalFlagSet; the setter accepts null
    // without complaint.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer typeIndex;

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title value) {
        this.title = value;
    }

    public SeriesSource getSeriesSource() {
        return seriesSource;
    }

    public void setSeriesSource(SeriesSource value) {
        this.seriesSource = value;
    }

    public ChartSeries getChartSeries() {
        return chartSeries;
    }

    public void setChartSeries(ChartSeries value) {
        this.chartSeries = value;
    }

    public Visual getVisual() {
        return visual;
    }

    public void setVisual(Visual value) {
        this.visual = value;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setLegend(Legend value) {
        this.legend = value;
    }

    public ChartAxis getChartAxis() {
        return chartAxis;
    }

    public void setChartAxis(ChartAxis value) {
        this.chartAxis = value;
    }

    public Calculation getCalculation() {
        return calculation;
    }

    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

    public Integer getExternalFlagSet() {
        return externalFlagSet;
    }

    public void setExternalFlagSet(Integer value) {
        this.externalFlagSet = value;
    }

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String value) {
        this.typeID = value;
    }

    public Integer getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(Integer value) {
        this.typeIndex = value;
    }

}
