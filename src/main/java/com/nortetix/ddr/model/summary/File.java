package com.nortetix.ddr.model.summary;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Binds one File entry of the summary report. The simple name hides java.io.File inside this
 * package, so code here that needs the platform class must write it fully qualified. propOrder
 * fixes the element order on output and must list every element field by its Java name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "baseTables",
    "tables",
    "relationships",
    "accounts",
    "privileges",
    "extendedPrivileges",
    "layouts",
    "scripts",
    "valueLists",
    "customFunctions",
    "fileReferences",
    "customMenuSets",
    "customMenus"
})
@XmlRootElement(name = "File")
public class File implements Serializable {

    private final static long serialVersionUID = 1L;
    // Each child below is a holder with a single count attribute. A null child is left out when
    // marshalling, even though the schema marks it required.
    @XmlElement(name = "BaseTables", required = true)
    protected BaseTables baseTables;
    // Unmarshalling without a schema leaves any missing child null, so callers must check before
    // reading its count.
    @XmlElement(name = "Tables", required = true)
    protected Tables tables;
    @XmlElement(name = "Relationships", required = true)
    protected Relationships relationships;
    @XmlElement(name = "Accounts", required = true)
    protected Accounts accounts;
    @XmlElement(name = "Privileges", required = true)
    protected Privileges privileges;
    @XmlElement(name = "ExtendedPrivileges", required = true)
    protected ExtendedPrivileges extendedPrivileges;
    @XmlElement(name = "Layouts", required = true)
    protected Layouts layouts;
    @XmlElement(name = "Scripts", required = true)
    protected Scripts scripts;
    @XmlElement(name = "ValueLists", required = true)
    protected ValueLists valueLists;
    @XmlElement(name = "CustomFunctions", required = true)
    protected CustomFunctions customFunctions;
    @XmlElement(name = "FileReferences", required = true)
    protected FileReferences fileReferences;
    @XmlElement(name = "CustomMenuSets", required = true)
    protected CustomMenuSets customMenuSets;
    @XmlElement(name = "CustomMenus", required = true)
    protected CustomMenus customMenus;
    // link and path keep their whitespace exactly as read. Only name passes through the collapsing
    // adapter.
    @XmlAttribute(required = true)
    protected String link;
    // Trims the ends and collapses inner whitespace runs to one space, so a name read back may
    // differ from the raw attribute text.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String name;
    // Kept as plain text; nothing here resolves it or checks it against a filesystem.
    @XmlAttribute(required = true)
    protected String path;

    /**
     * Gets the value of the baseTables property.
     * 
     * @return possible object is {@link BaseTables }
     */
    public BaseTables getBaseTables() {
        // Returns the held object itself, not a copy, so changing its count changes this File.
        return this.baseTables;
    }

    /**
     * Sets the value of the baseTables property.
     * 
     * @param value allowed object is {@link BaseTables }
     */
    public void setBaseTables(BaseTables value) {
        // No check is made. Passing null removes the BaseTables element from marshalled output.
        this.baseTables = value;
    }

    /**
     * Gets the value of the tables property.
     * 
     * @return possible object is {@link Tables }
     */
    public Tables getTables() {
        return this.tables;
    }

    /**
     * Sets the value of the tables property.
     * 
     * @param value allowed object is {@link Tables }
     */
    public void setTables(Tables value) {
        this.tables = value;
    }

    /**
     * Gets the value of the relationships property.
     * 
     * @return possible object is {@link Relationships }
     */
    public Relationships getRelationships() {
        // Like the other child getters, this returns null when the Relationships element was
        // absent on read.
        return this.relationships;
    }

    /**
     * Sets the value of the relationships property.
     * 
     * @param value allowed object is {@link Relationships }
     */
    public void setRelationships(Relationships value) {
        this.relationships = value;
    }

    /**
     * Gets the value of the accounts property.
     * 
     * @return possible object is {@link Accounts }
     */
    public Accounts getAccounts() {
        return this.accounts;
    }

    /**
     * Sets the value of the accounts property.
     * 
     * @param value allowed object is {@link Accounts }
     */
    public void setAccounts(Accounts value) {
        this.accounts = value;
    }

    /**
     * Gets the value of the privileges property.
     * 
     * @return possible object is {@link Privileges }
     */
    public Privileges getPrivileges() {
        return this.privileges;
    }

    /**
     * Sets the value of the privileges property.
     * 
     * @param value allowed object is {@link Privileges }
     */
    public void setPrivileges(Privileges value) {
        this.privileges = value;
    }

    /**
     * Gets the value of the extendedPrivileges property.
     * 
     * @return possible object is {@link ExtendedPrivileges }
     */
    public ExtendedPrivileges getExtendedPrivileges() {
        return this.extendedPrivileges;
    }

    /**
     * Sets the value of the extendedPrivileges property.
     * 
     * @param value allowed object is {@link ExtendedPrivileges }
     */
    public void setExtendedPrivileges(ExtendedPrivileges value) {
        this.extendedPrivileges = value;
    }

    /**
     * Gets the value of the layouts property.
     * 
     * @return possible object is {@link Layouts }
     */
    public Layouts getLayouts() {
        return this.layouts;
    }

    /**
     * Sets the value of the layouts property.
     * 
     * @param value allowed object is {@link Layouts }
     */
    public void setLayouts(Layouts value) {
        this.layouts = value;
    }

    /**
     * Gets the value of the scripts property.
     * 
     * @return possible object is {@link Scripts }
     */
    public Scripts getScripts() {
        return this.scripts;
    }

    /**
     * Sets the value of the scripts property.
     * 
     * @param value allowed object is {@link Scripts }
     */
    public void setScripts(Scripts value) {
        this.scripts = value;
    }

    /**
     * Gets the value of the valueLists property.
     * 
     * @return possible object is {@link ValueLists }
     */
    public ValueLists getValueLists() {
        return this.valueLists;
    }

    /**
     * Sets the value of the valueLists property.
     * 
     * @param value allowed object is {@link ValueLists }
     */
    public void setValueLists(ValueLists value) {
        this.valueLists = value;
    }

    /**
     * Gets the value of the customFunctions property.
     * 
     * @return possible object is {@link CustomFunctions }
     */
    public CustomFunctions getCustomFunctions() {
        return this.customFunctions;
    }

    /**
     * Sets the value of the customFunctions property.
     * 
     * @param value allowed object is {@link CustomFunctions }
     */
    public void setCustomFunctions(CustomFunctions value) {
        this.customFunctions = value;
    }

    /**
     * Gets the value of the fileReferences property.
     * 
     * @return possible object is {@link FileReferences }
     */
    public FileReferences getFileReferences() {
        return this.fileReferences;
    }

    /**
     * Sets the value of the fileReferences property.
     * 
     * @param value allowed object is {@link FileReferences }
     */
    public void setFileReferences(FileReferences value) {
        this.fileReferences = value;
    }

    /**
     * Gets the value of the customMenuSets property.
     * 
     * @return possible object is {@link CustomMenuSets }
     */
    public CustomMenuSets getCustomMenuSets() {
        return this.customMenuSets;
    }

    /**
     * Sets the value of the customMenuSets property.
     * 
     * @param value allowed object is {@link CustomMenuSets }
     */
    public void setCustomMenuSets(CustomMenuSets value) {
        this.customMenuSets = value;
    }

    /**
     * Gets the value of the customMenus property.
     * 
     * @return possible object is {@link CustomMenus }
     */
    public CustomMenus getCustomMenus() {
        return this.customMenus;
    }

    /**
     * Sets the value of the customMenus property.
     * 
     * @param value allowed object is {@link CustomMenus }
     */
    public void setCustomMenus(CustomMenus value) {
        this.customMenus = value;
    }

    /**
     * Gets the value of the link property.
     * 
     * @return possible object is {@link String }
     */
    public String getLink() {
        // Returns the attribute text unmodified, including any surrounding whitespace.
        return this.link;
    }

    /**
     * Sets the value of the link property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setLink(String value) {
        this.link = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        // The adapter applies only when marshalling and unmarshalling. A value set here is stored
        // as given.
        this.name = value;
    }

    /**
     * Gets the value of the path property.
     * 
     * @return possible object is {@link String }
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Sets the value of the path property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setPath(String value) {
        this.path = value;
    }

}
