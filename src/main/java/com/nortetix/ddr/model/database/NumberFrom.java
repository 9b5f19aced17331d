/*
 * Binds a NumberFrom XML element holding a Calculation child followed by a DisplayCalculation
 * child, written in that order as fixed by propOrder. JAXB fills and reads the two fields directly
 * through field access. The getters and setters only expose them to the rest of the program, and
 * they store or return references without copying.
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
@XmlRootElement(name = "NumberFrom")
public class NumberFrom implements Serializable {
	
    private static final long serialVersionUID = 1L;

	// Marked required for schema generation, but unmarshalling without a schema does not reject a
	// missing element, so this field then stays null.
	@XmlElement(name = "Calculation", required = true)
    protected Calculation calculation;

	@XmlElement(name = "DisplayCalculation", required = true)
    protected DisplayCalculation displayCalculation;

    /**
     * 
     * @return
     *     possible object is
     *     {@link Calculation }
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation }
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link DisplayCalculation }
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayCalculation }
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

}
