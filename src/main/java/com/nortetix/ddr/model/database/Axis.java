package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * A named type with no root element of its own. It wraps the root element Axis, whose class is
 * AxisElement because this class already takes the name Axis in the package.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Axis", propOrder = {
    "axis"
})
public class Axis 
    implements Serializable
{

	private static final long serialVersionUID = 1L;
	@XmlElement(name = "Axis", required = true)
    protected AxisElement axis;
    
    /**
     * Gets the value of the axis property.
     * 
     * @return
     *     possible object is
     *     {@link AxisElement }
     *     
     */
    public AxisElement getAxis() {
        return axis;
    }

    /**
     * Sets the value of the axis property.
     * 
     * @param value
     *     allowed object is
     *     {@link AxisElement }
     *     
     */
    public void setAxis(AxisElement value) {
        this.axis = value;
    }

}
