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
import java.util.ArrayList;
import java.util.List;

/**
 * Child elements are written in propOrder sequence, tabs first and justification last. A new
 * element field must be added to that list, or the JAXB context cannot be built. The mask
 * attribute is not listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tab",
    "leftMargin",
    "indent",
    "rightMargin",
    "spaceLeading",
    "spaceBefore",
    "spaceAfter",
    "justification"
})
@XmlRootElement(name = "ParagraphStyle")
public class ParagraphStyle implements Serializable {

    private final static long serialVersionUID = 1L;
    // Tab may repeat, and each Tab element becomes one list entry in document order. The field
    // stays null until getTab() or unmarshalling creates the list.
    @XmlElement(name = "Tab")
    protected List<Tab> tab;
    // type = String.class declares the XML form as text, which Adapter3 converts to and from
    // Float. The three margin fields share this pattern. An absent element leaves null, not 0.
    @XmlElement(name = "LeftMargin", type = String.class)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float leftMargin;
    @XmlElement(name = "Indent", type = String.class)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float indent;
    @XmlElement(name = "RightMargin", type = String.class)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float rightMargin;
    @XmlElement(name = "SpaceLeading")
    protected SpaceLeading spaceLeading;
    @XmlElement(name = "SpaceBefore")
    protected SpaceBefore spaceBefore;
    @XmlElement(name = "SpaceAfter")
    protected SpaceAfter spaceAfter;
    // Justification is held as an integer converted through Adapter2. This class gives no meaning
    // to its values.
    @XmlElement(name = "Justification", type = String.class)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer justification;
    // No name is given, so the XML attribute is named mask after the field. Renaming the field
    // changes the XML.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer mask;

    /**
     * Gets the value of the tab property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tab property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTab().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Tab }
     * 
     * 
     */
    public List<Tab> getTab() {
        // Because the list is created here on first access, the getter never returns null and
        // additions go straight into this object. There is no setter, so replacing the contents
        // means clearing and refilling this list.
        if (tab == null) {
            tab = new ArrayList<Tab>();
        }
        return this.tab;
    }

    /**
     * Gets the value of the leftMargin property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getLeftMargin() {
        return leftMargin;
    }

    /**
     * Sets the value of the leftMargin property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setLeftMargin(Float value) {
        this.leftMargin = value;
    }

    /**
     * Gets the value of the indent property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getIndent() {
        return indent;
    }

    /**
     * Sets the value of the indent property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setIndent(Float value) {
        this.indent = value;
    }

    /**
     * Gets the value of the rightMargin property.
     * 
     * @return
     *     possible object is
     *     {@link Float }
     *     
     */
    public Float getRightMargin() {
        return rightMargin;
    }

    /**
     * Sets the value of the rightMargin property.
     * 
     * @param value
     *     allowed object is
     *     {@link Float }
     *     
     */
    public void setRightMargin(Float value) {
        this.rightMargin = value;
    }

    /**
     * Gets the value of the spaceLeading property.
     * 
     * @return
     *     possible object is
     *     {@link SpaceLeading }
     *     
     */
    public SpaceLeading getSpaceLeading() {
        return spaceLeading;
    }

    /**
     * Sets the value of the spaceLeading property.
     * 
     * @param value
     *     allowed object is
     *     {@link SpaceLeading }
     *     
     */
    public void setSpaceLeading(SpaceLeading value) {
        this.spaceLeading = value;
    }

    /**
     * Gets the value of the spaceBefore property.
     * 
     * @return
     *     possible object is
     *     {@link SpaceBefore }
     *     
     */
    public SpaceBefore getSpaceBefore() {
        return spaceBefore;
    }

    /**
     * Sets the value of the spaceBefore property.
     * 
     * @param value
     *     allowed object is
     *     {@link SpaceBefore }
     *     
     */
    public void setSpaceBefore(SpaceBefore value) {
        this.spaceBefore = value;
    }

    /**
     * Gets the value of the spaceAfter property.
     * 
     * @return
     *     possible object is
     *     {@link SpaceAfter }
     *     
     */
    public SpaceAfter getSpaceAfter() {
        return spaceAfter;
    }

    /**
     * Sets the value of the spaceAfter property.
     * 
     * @param value
     *     allowed object is
     *     {@link SpaceAfter }
     *     
     */
    public void setSpaceAfter(SpaceAfter value) {
        this.spaceAfter = value;
    }

    /**
     * Gets the value of the justification property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getJustification() {
        return justification;
    }

    /**
     * Sets the value of the justification property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setJustification(Integer value) {
        this.justification = value;
    }

    /**
     * Gets the value of the mask property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMask() {
        return mask;
    }

    /**
     * Sets the value of the mask property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMask(Integer value) {
        this.mask = value;
    }

}
