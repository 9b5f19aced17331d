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
 * Every element and attribute here is optional, so any getter can return null for a document that
 * omits the value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "onOpen",
    "onClose",
    "defaultCustomMenuSet"
})
@XmlRootElement(name = "Options")
public class Options implements Serializable{
	
    // Changing this number stops instances serialized earlier from deserializing.
    private static final long serialVersionUID = 1L;

	@XmlElement(name = "OnOpen")
    protected OnOpen onOpen;

	@XmlElement(name = "OnClose")
    protected OnClose onClose;

	// OnOpen, OnClose and DefaultCustomMenuSet are written in propOrder sequence when marshalling,
	// and DefaultCustomMenuSet comes last.
	@XmlElement(name = "DefaultCustomMenuSet")
    protected DefaultCustomMenuSet defaultCustomMenuSet;
	// All eight attributes are Strings typed NCName in the schema and passed through Adapter1.
	// Their XML names are the field names, so renaming a field renames the attribute.
	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String browseMode;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String findMode;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String macPlatform;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String overrideName;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String previewMode;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String saveRecord;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String showFieldFrames;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String winPlatform;

    /**
     * 
     * @return
     *     possible object is
     *     {@link OnOpen}
     */
    public OnOpen getOnOpen() {
        // Returns null when no OnOpen element was present.
        return onOpen;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link OnOpen}
     */
    public void setOnOpen(OnOpen value) {
        // Setting null leaves the OnOpen element out of marshalled output.
        this.onOpen = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link OnClose}
     */
    public OnClose getOnClose() {
        return onClose;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link OnClose}
     */
    public void setOnClose(OnClose value) {
        this.onClose = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link DefaultCustomMenuSet}
     */
    public DefaultCustomMenuSet getDefaultCustomMenuSet() {
        return defaultCustomMenuSet;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link DefaultCustomMenuSet}
     */
    public void setDefaultCustomMenuSet(DefaultCustomMenuSet value) {
        this.defaultCustomMenuSet = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getBrowseMode() {
        // The value is kept as text. Nothing in this class restricts it to a fixed set of values.
        return browseMode;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setBrowseMode(String value) {
        // Setting null drops the browseMode attribute when marshalling.
        this.browseMode = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getFindMode() {
        return findMode;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setFindMode(String value) {
        this.findMode = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getMacPlatform() {
        return macPlatform;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setMacPlatform(String value) {
        this.macPlatform = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getOverrideName() {
        return overrideName;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setOverrideName(String value) {
        this.overrideName = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getPreviewMode() {
        return previewMode;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setPreviewMode(String value) {
        this.previewMode = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getSaveRecord() {
        return saveRecord;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setSaveRecord(String value) {
        this.saveRecord = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getShowFieldFrames() {
        return showFieldFrames;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setShowFieldFrames(String value) {
        this.showFieldFrames = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getWinPlatform() {
        // Independent of macPlatform; nothing here keeps the two in step.
        return winPlatform;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setWinPlatform(String value) {
        this.winPlatform = value;
    }

}
