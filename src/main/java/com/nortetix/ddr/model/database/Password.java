package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "calculationOrDisplayCalculation"
})
@XmlRootElement(name = "Password")
public class Password implements Serializable {

    private final static long serialVersionUID = 1L;
    // Calculation and DisplayCalculation children land in one list in document order, so their
    // interleaving survives a round trip. On output, each entry's class picks its element name;
    // entries of any other class have no mapping.
    @XmlElements({
        @XmlElement(name = "Calculation", type = Calculation.class),
        @XmlElement(name = "DisplayCalculation", type = DisplayCalculation.class)
    })
    protected List<Object> calculationOrDisplayCalculation;

    /**
     * Gets the value of the calculationOrDisplayCalculation property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the calculationOrDisplayCalculation property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCalculationOrDisplayCalculation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Calculation }
     * {@link DisplayCalculation }
     * 
     * 
     */
    public List<Object> getCalculationOrDisplayCalculation() {
        // The list is created on first access, so the getter never returns null and changes to the
        // returned list are kept.
        if (calculationOrDisplayCalculation == null) {
            calculationOrDisplayCalculation = new ArrayList<Object>();
        }
        return this.calculationOrDisplayCalculation;
    }

}
