package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Bound by field, so JAXB sets these attributes directly and skips the setters. These attributes
 * are added to whatever PlatformData carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PrintSettings")
public class PrintSettings extends PlatformData implements Serializable {

    /**
     * Changing this value stops instances serialized with the old value from being read back.
     */
    private final static long serialVersionUID = 1L;

    /**
     * Attribute names are given explicitly, so these fields can be renamed without changing the
     * XML. The exception is collated below, which takes its name from the field.
     */
    @XmlAttribute(name = "AllPages", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String allPages;
    /**
     * FromPage and ToPage are optional and may be null. Nothing here checks that fromPage is not
     * greater than toPage.
     */
    @XmlAttribute(name = "FromPage")
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer fromPage;
    /**
     * Required only in the schema sense. Nothing here checks it, so a missing attribute leaves the
     * field null, and unboxing it into an int throws NullPointerException.
     */
    @XmlAttribute(name = "NumCopies", required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer numCopies;
    @XmlAttribute(name = "PageNumberingOffset", required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer pageNumberingOffset;
    @XmlAttribute(name = "PrintToFile", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String printToFile;
    @XmlAttribute(name = "PrintType", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String printType;
    @XmlAttribute(name = "ToPage")
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer toPage;
    /**
     * With no explicit name, the attribute is written as "collated", lower case unlike its
     * capitalised siblings. Renaming the field changes the XML.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String collated;

    /**
     * Gets the value of the allPages property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getAllPages() {
        return allPages;
    }

    /**
     * Sets the value of the allPages property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setAllPages(String value) {
        this.allPages = value;
    }

    /**
     * Gets the value of the fromPage property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getFromPage() {
        return fromPage;
    }

    /**
     * Sets the value of the fromPage property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setFromPage(Integer value) {
        this.fromPage = value;
    }

    /**
     * Gets the value of the numCopies property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getNumCopies() {
        return numCopies;
    }

    /**
     * Sets the value of the numCopies property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setNumCopies(Integer value) {
        this.numCopies = value;
    }

    /**
     * Gets the value of the pageNumberingOffset property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getPageNumberingOffset() {
        return pageNumberingOffset;
    }

    /**
     * Sets the value of the pageNumberingOffset property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setPageNumberingOffset(Integer value) {
        this.pageNumberingOffset = value;
    }

    /**
     * Gets the value of the printToFile property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getPrintToFile() {
        return printToFile;
    }

    /**
     * Sets the value of the printToFile property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setPrintToFile(String value) {
        this.printToFile = value;
    }

    /**
     * Gets the value of the printType property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getPrintType() {
        return printType;
    }

    /**
     * Sets the value of the printType property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setPrintType(String value) {
        this.printType = value;
    }

    /**
     * Gets the value of the toPage property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getToPage() {
        return toPage;
    }

    /**
     * Sets the value of the toPage property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setToPage(Integer value) {
        this.toPage = value;
    }

    /**
     * Gets the value of the collated property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getCollated() {
        return collated;
    }

    /**
     * Sets the value of the collated property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setCollated(String value) {
        this.collated = value;
    }

}
