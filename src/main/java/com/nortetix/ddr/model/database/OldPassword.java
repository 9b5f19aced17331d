/*
 * Binds an OldPassword XML element whose Calculation and DisplayCalculation children are
 * marshalled in propOrder sequence. JAXB uses field access, so the accessors below serve only
 * application code. They pass references through as they are, so a caller that changes a returned
 * object also changes this instance.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "OldPassword")
public class OldPassword implements Serializable {
	
    // Changing this value breaks deserialization of instances written with the old value.
    private static final long serialVersionUID = 1L;
    
	// Nothing checks the required flag on unmarshal unless a schema is attached, so this field may
	// be null.
	@XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;

	@XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;

    /**
     * 
     * @return
     *     possible object is
     *     {@link Calculation}
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation}
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link DisplayCalculation}
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayCalculation}
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

}
