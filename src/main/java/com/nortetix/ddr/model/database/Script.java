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
    "access",
    "stepList",
    "calculation",
    "displayCalculation"
})
@XmlRootElement(name = "Script")
public class Script implements Serializable {

	// Changing this value makes instances serialized with the old value fail to load. Fields added
	// later read back as null from older streams.
	private static final long serialVersionUID = 1L;
	// Child elements are written in propOrder order: Access, StepList, Calculation,
	// DisplayCalculation. Every element field must appear in propOrder under its field name, or
	// creating the JAXBContext fails.
	@XmlElement(name = "Access")
    protected Access access;
    @XmlElement(name = "StepList")
    protected StepList stepList;
    @XmlElement(name = "Calculation")
    protected Calculation calculation;
    @XmlElement(name = "DisplayCalculation")
    protected DisplayCalculation displayCalculation;
    // This attribute is named "Parameter" with a capital P, while the other attributes here take
    // their lowercase field names. It is held as a plain String; anyURI only shapes the generated
    // schema.
    @XmlAttribute(name = "Parameter")
    @XmlSchemaType(name = "anyURI")
    protected String parameter;
    // Attribute text converts to Integer through Adapter2. An absent attribute leaves null, so
    // check before unboxing.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2 .class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    // There is no explicit name, so the XML attribute is "includeInMenu". Renaming this field
    // renames the attribute, and existing documents would no longer map to it.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String includeInMenu;
    // This is the only required attribute of Script. It is anySimpleType with no adapter, so the
    // text is kept as read.
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    // This follows the same adapter and naming rule as includeInMenu.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String runFullAccess;

    /**
     * Obtém o valor da propriedade access.
     * 
     * @return
     *     possible object is
     *     {@link Access }
     *     
     */
    public Access getAccess() {
        return access;
    }

    /**
     * Define o valor da propriedade access.
     * 
     * @param value
     *     allowed object is
     *     {@link Access }
     *     
     */
    public void setAccess(Access value) {
        this.access = value;
    }

    /**
     * Obtém o valor da propriedade stepList.
     * 
     * @return
     *     possible object is
     *     {@link StepList }
     *     
     */
    public StepList getStepList() {
        return stepList;
    }

    /**
     * Define o valor da propriedade stepList.
     * 
     * @param value
     *     allowed object is
     *     {@link StepList }
     *     
     */
    public void setStepList(StepList value) {
        this.stepList = value;
    }

    /**
     * Obtém o valor da propriedade calculation.
     * 
     * @return
     *     possible object is
     *     {@link Calculation }
     *     
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Define o valor da propriedade calculation.
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation }
     *     
     */
    public void setCalculation(Calculation value) {
        this.calculation = value;
    }

    /**
     * Obtém o valor da propriedade displayCalculation.
     * 
     * @return
     *     possible object is
     *     {@link DisplayCalculation }
     *     
     */
    public DisplayCalculation getDisplayCalculation() {
        return displayCalculation;
    }

    /**
     * Define o valor da propriedade displayCalculation.
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayCalculation }
     *     
     */
    public void setDisplayCalculation(DisplayCalculation value) {
        this.displayCalculation = value;
    }

    /**
     * Obtém o valor da propriedade parameter.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * Define o valor da propriedade parameter.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setParameter(String value) {
        this.parameter = value;
    }

    /**
     * Obtém o valor da propriedade id.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getId() {
        return id;
    }

    /**
     * Define o valor da propriedade id.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Obtém o valor da propriedade includeInMenu.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIncludeInMenu() {
        return includeInMenu;
    }

    /**
     * Define o valor da propriedade includeInMenu.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIncludeInMenu(String value) {
        this.includeInMenu = value;
    }

    /**
     * Obtém o valor da propriedade name.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Define o valor da propriedade name.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Obtém o valor da propriedade runFullAccess.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRunFullAccess() {
        return runFullAccess;
    }

    /**
     * Define o valor da propriedade runFullAccess.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRunFullAccess(String value) {
        this.runFullAccess = value;
    }

}
