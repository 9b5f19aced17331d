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
 * Child elements are written in propOrder order: Records, Layouts, ValueLists, Scripts. Every
 * element field must be listed there or building the JAXB context fails. Attributes are not
 * listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"records", "layouts", "valueLists", "scripts"})
@XmlRootElement(name = "PrivilegeSet")
public class PrivilegeSet implements Serializable {

    // Changing this value stops instances serialized with the old value from being read back.
    private final static long serialVersionUID = 1L;

    // All four child elements are optional, so each of their getters may return null.
    @XmlElement(name = "Records")
    protected Records records;
    @XmlElement(name = "Layouts")
    protected Layouts layouts;
    @XmlElement(name = "ValueLists")
    protected ValueLists valueLists;
    @XmlElement(name = "Scripts")
    protected Scripts scripts;
    // No attribute in this class gives a name, so each XML attribute is named after its field.
    // Renaming any of these fields changes the XML.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String allowModifyPassword;
    // No adapter is applied, so the comment text is bound exactly as read.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String comment;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String exporting;
    // The id and name attributes are the only required ones, but nothing checks them. Either may
    // be null after unmarshalling incomplete XML.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String idleDisconnect;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String managedExtended;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String menu;
    // No adapter is applied, so the name is kept exactly as read, spaces included.
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String overrideValidationWarning;
    // Optional integers are null when the attribute is absent, so check them before unboxing.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer passwordExpiry;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer passwordMinLength;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String printing;

    /**
     * Gets the value of the records property.
     * 
     * @return
     * possible object is
     * {@link Records }
     *     
     */
    public Records getRecords() {
        return records;
    }

    /**
     * Sets the value of the records property.
     * 
     * @param value
     * allowed object is
     * {@link Records }
     *     
     */
    public void setRecords(Records value) {
        this.records = value;
    }

    /**
     * Gets the value of the layouts property.
     * 
     * @return
     * possible object is
     * {@link Layouts }
     *     
     */
    public Layouts getLayouts() {
        return layouts;
    }

    /**
     * Sets the value of the layouts property.
     * 
     * @param value
     * allowed object is
     * {@link Layouts }
     *     
     */
    public void setLayouts(Layouts value) {
        this.layouts = value;
    }

    /**
     * Gets the value of the valueLists property.
     * 
     * @return
     * possible object is
     * {@link ValueLists }
     *     
     */
    public ValueLists getValueLists() {
        return valueLists;
    }

    /**
     * Sets the value of the valueLists property.
     * 
     * @param value
     * allowed object is
     * {@link ValueLists }
     *     
     */
    public void setValueLists(ValueLists value) {
        this.valueLists = value;
    }

    /**
     * Gets the value of the scripts property.
     * 
     * @return
     * possible object is
     * {@link Scripts }
     *     
     */
    public Scripts getScripts() {
        return scripts;
    }

    /**
     * Sets the value of the scripts property.
     * 
     * @param value
     * allowed object is
     * {@link Scripts }
     *     
     */
    public void setScripts(Scripts value) {
        this.scripts = value;
    }

    /**
     * Gets the value of the allowModifyPassword property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getAllowModifyPassword() {
        return allowModifyPassword;
    }

    /**
     * Sets the value of the allowModifyPassword property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setAllowModifyPassword(String value) {
        this.allowModifyPassword = value;
    }

    /**
     * Gets the value of the comment property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the value of the comment property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setComment(String value) {
        this.comment = value;
    }

    /**
     * Gets the value of the exporting property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getExporting() {
        return exporting;
    }

    /**
     * Sets the value of the exporting property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setExporting(String value) {
        this.exporting = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the idleDisconnect property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getIdleDisconnect() {
        return idleDisconnect;
    }

    /**
     * Sets the value of the idleDisconnect property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setIdleDisconnect(String value) {
        this.idleDisconnect = value;
    }

    /**
     * Gets the value of the managedExtended property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getManagedExtended() {
        return managedExtended;
    }

    /**
     * Sets the value of the managedExtended property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setManagedExtended(String value) {
        this.managedExtended = value;
    }

    /**
     * Gets the value of the menu property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getMenu() {
        return menu;
    }

    /**
     * Sets the value of the menu property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setMenu(String value) {
        this.menu = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the overrideValidationWarning property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getOverrideValidationWarning() {
        return overrideValidationWarning;
    }

    /**
     * Sets the value of the overrideValidationWarning property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setOverrideValidationWarning(String value) {
        this.overrideValidationWarning = value;
    }

    /**
     * Gets the value of the passwordExpiry property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getPasswordExpiry() {
        return passwordExpiry;
    }

    /**
     * Sets the value of the passwordExpiry property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setPasswordExpiry(Integer value) {
        this.passwordExpiry = value;
    }

    /**
     * Gets the value of the passwordMinLength property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getPasswordMinLength() {
        return passwordMinLength;
    }

    /**
     * Sets the value of the passwordMinLength property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setPasswordMinLength(Integer value) {
        this.passwordMinLength = value;
    }

    /**
     * Gets the value of the printing property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getPrinting() {
        return printing;
    }

    /**
     * Sets the value of the printing property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setPrinting(String value) {
        this.printing = value;
    }

}
