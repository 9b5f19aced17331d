package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Bound to the root element Axis, the same XML name Axis uses for its child. An Axis element
 * therefore parses into this class either standalone or nested inside Axis.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "title",
    "label",
    "constrainAxis"
})
@XmlRootElement(name = "Axis")
public class AxisElement
    implements Serializable
{

	private static final long serialVersionUID = 1L;
	// All three children are required and are written in the order Title, Label, ConstrainAxis.
	// Without schema validation, any of them can still be null after unmarshal.
	@XmlElement(name = "Title", required = true)
    protected Title title;
    @XmlElement(name = "Label", required = true)
    protected Label label;
    @XmlElement(name = "ConstrainAxis", required = true)
    protected ConstrainAxis constrainAxis;

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link Title }
     *     
     */
    public Title getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link Title }
     *     
     */
    public void setTitle(Title value) {
        this.title = value;
    }

    /**
     * Gets the value of the label property.
     * 
     * @return
     *     possible object is
     *     {@link Label }
     *     
     */
    public Label getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     * 
     * @param value
     *     allowed object is
     *     {@link Label }
     *     
     */
    public void setLabel(Label value) {
        this.label = value;
    }

    /**
     * Gets the value of the constrainAxis property.
     * 
     * @return
     *     possible object is
     *     {@link ConstrainAxis }
     *     
     */
    public ConstrainAxis getConstrainAxis() {
        return constrainAxis;
    }

    /**
     * Sets the value of the constrainAxis property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConstrainAxis }
     *     
     */
    public void setConstrainAxis(ConstrainAxis value) {
        this.constrainAxis = value;
    }

}
