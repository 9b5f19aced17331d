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
 * Bound by field access, so JAXB reads and writes the fields below directly. The setters are never
 * called while unmarshalling, and any logic added to them is skipped for parsed documents. The
 * empty type name makes this an anonymous type tied to the File element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "baseTableCatalog",
    "relationshipGraph",
    "layoutCatalog",
    "valueListCatalog",
    "scriptCatalog",
    "accountCatalog",
    "privilegesCatalog",
    "extendedPrivilegeCatalog",
    "authFileCatalog",
    "customFunctionCatalog",
    "fileReferenceCatalog",
    "customMenuSetCatalog",
    "customMenuCatalog",
    "options"
})
@XmlRootElement(name = "File")
public class File implements Serializable {

    // The serial version stays 1 even when fields are added or removed. Java serialization then
    // loads older instances against the new field set: fields it cannot find are left null, and
    // fields that no longer exist are dropped rather than failing.
    private static final long serialVersionUID = 1L;
    // Each entry in propOrder must match one of these field names exactly. If a field is renamed
    // without updating propOrder, JAXB rejects the class when the context is built. The list also
    // fixes the order in which the fourteen child elements are written.
    @XmlElement(name = "BaseTableCatalog", required = true)
    protected BaseTableCatalog baseTableCatalog;
    // The required flag only shapes the schema. An unmarshaller with no schema set accepts a
    // document that lacks this element and leaves the field null, so callers of the getters must
    // handle null.
    @XmlElement(name = "RelationshipGraph", required = true)
    protected RelationshipGraph relationshipGraph;
    @XmlElement(name = "LayoutCatalog", required = true)
    protected LayoutCatalog layoutCatalog;
    @XmlElement(name = "ValueListCatalog", required = true)
    protected ValueListCatalog valueListCatalog;
    @XmlElement(name = "ScriptCatalog", required = true)
    protected ScriptCatalog scriptCatalog;
    @XmlElement(name = "AccountCatalog", required = true)
    protected AccountCatalog accountCatalog;
    @XmlElement(name = "PrivilegesCatalog", required = true)
    protected PrivilegesCatalog privilegesCatalog;
    @XmlElement(name = "ExtendedPrivilegeCatalog", required = true)
    protected ExtendedPrivilegeCatalog extendedPrivilegeCatalog;
    @XmlElement(name = "AuthFileCatalog", required = true)
    protected AuthFileCatalog authFileCatalog;
    @XmlElement(name = "CustomFunctionCatalog", required = true)
    protected CustomFunctionCatalog customFunctionCatalog;
    @XmlElement(name = "FileReferenceCatalog", required = true)
    protected FileReferenceCatalog fileReferenceCatalog;
    @XmlElement(name = "CustomMenuSetCatalog", required = true)
    protected CustomMenuSetCatalog customMenuSetCatalog;
    @XmlElement(name = "CustomMenuCatalog", required = true)
    protected CustomMenuCatalog customMenuCatalog;
    @XmlElement(name = "Options", required = true)
    protected Options options;
    // Conversion between the attribute text and this field goes through Adapter1 in both
    // directions. The NCName schema type is not checked here.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String name;
    // No adapter is applied, so the attribute text is kept as read. The anySimpleType schema type
    // places no format on it.
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String path;

    /**
     * Gets the value of the baseTableCatalog property.
     *
     * @return possible object is {@link BaseTableCatalog }
     *
     */
    public BaseTableCatalog getBaseTableCatalog() {
        return baseTableCatalog;
    }

    /**
     * Sets the value of the baseTableCatalog property.
     *
     * @param value allowed object is {@link BaseTableCatalog }
     *
     */
    public void setBaseTableCatalog(BaseTableCatalog value) {
        // The reference is stored as given, including null. A null value leaves this element out
        // when the object is marshalled.
        this.baseTableCatalog = value;
    }

    /**
     * Gets the value of the relationshipGraph property.
     *
     * @return possible object is {@link RelationshipGraph }
     *
     */
    public RelationshipGraph getRelationshipGraph() {
        return relationshipGraph;
    }

    /**
     * Sets the value of the relationshipGraph property.
     *
     * @param value allowed object is {@link RelationshipGraph }
     *
     */
    public void setRelationshipGraph(RelationshipGraph value) {
        this.relationshipGraph = value;
    }

    /**
     * Gets the value of the layoutCatalog property.
     *
     * @return possible object is {@link LayoutCatalog }
     *
     */
    public LayoutCatalog getLayoutCatalog() {
        return layoutCatalog;
    }

    /**
     * Sets the value of the layoutCatalog property.
     *
     * @param value allowed object is {@link LayoutCatalog }
     *
     */
    public void setLayoutCatalog(LayoutCatalog value) {
        this.layoutCatalog = value;
    }

    /**
     * Gets the value of the valueListCatalog property.
     *
     * @return possible object is {@link ValueListCatalog }
     *
     */
    public ValueListCatalog getValueListCatalog() {
        return valueListCatalog;
    }

    /**
     * Sets the value of the valueListCatalog property.
     *
     * @param value allowed object is {@link ValueListCatalog }
     *
     */
    public void setValueListCatalog(ValueListCatalog value) {
        this.valueListCatalog = value;
    }

    /**
     * Gets the value of the scriptCatalog property.
     *
     * @return possible object is {@link ScriptCatalog }
     *
     */
    public ScriptCatalog getScriptCatalog() {
        return scriptCatalog;
    }

    /**
     * Sets the value of the scriptCatalog property.
     *
     * @param value allowed object is {@link ScriptCatalog }
     *
     */
    public void setScriptCatalog(ScriptCatalog value) {
        this.scriptCatalog = value;
    }

    /**
     * Gets the value of the accountCatalog property.
     *
     * @return possible object is {@link AccountCatalog }
     *
     */
    public AccountCatalog getAccountCatalog() {
        return accountCatalog;
    }

    /**
     * Sets the value of the accountCatalog property.
     *
     * @param value allowed object is {@link AccountCatalog }
     *
     *
     */
    public void setAccountCatalog(AccountCatalog value) {
        this.accountCatalog = value;
    }

    /**
     * Gets the value of the privilegesCatalog property.
     *
     * @return possible object is {@link PrivilegesCatalog }
     *
     */
    public PrivilegesCatalog getPrivilegesCatalog() {
        return privilegesCatalog;
    }

    /**
     * Sets the value of the privilegesCatalog property.
     *
     * @param value allowed object is {@link PrivilegesCatalog }
     *
     */
    public void setPrivilegesCatalog(PrivilegesCatalog value) {
        this.privilegesCatalog = value;
    }

    /**
     * Gets the value of the extendedPrivilegeCatalog property.
     *
     * @return possible object is {@link ExtendedPrivilegeCatalog }
     *
     */
    public ExtendedPrivilegeCatalog getExtendedPrivilegeCatalog() {
        return extendedPrivilegeCatalog;
    }

    /**
     * Sets the value of the extendedPrivilegeCatalog property.
     *
     * @param value allowed object is {@link ExtendedPrivilegeCatalog }
     *
     */
    public void setExtendedPrivilegeCatalog(ExtendedPrivilegeCatalog value) {
        this.extendedPrivilegeCatalog = value;
    }

    /**
     * Gets the value of the authFileCatalog property.
     *
     * @return possible object is {@link AuthFileCatalog }
     *
     */
    public AuthFileCatalog getAuthFileCatalog() {
        return authFileCatalog;
    }

    /**
     * Sets the value of the authFileCatalog property.
     *
     * @param value allowed object is {@link AuthFileCatalog }
     *
     */
    public void setAuthFileCatalog(AuthFileCatalog value) {
        this.authFileCatalog = value;
    }

    /**
     * Gets the value of the customFunctionCatalog property.
     *
     * @return possible object is {@link CustomFunctionCatalog }
     *
     */
    public CustomFunctionCatalog getCustomFunctionCatalog() {
        return customFunctionCatalog;
    }

    /**
     * Sets the value of the customFunctionCatalog property.
     *
     * @param value allowed object is {@link CustomFunctionCatalog }
     *
     */
    public void setCustomFunctionCatalog(CustomFunctionCatalog value) {
        this.customFunctionCatalog = value;
    }

    /**
     * Gets the value of the fileReferenceCatalog property.
     *
     * @return possible object is {@link FileReferenceCatalog }
     *
     */
    public FileReferenceCatalog getFileReferenceCatalog() {
        return fileReferenceCatalog;
    }

    /**
     * Sets the value of the fileReferenceCatalog property.
     *
     * @param value allowed object is {@link FileReferenceCatalog }
     *
     */
    public void setFileReferenceCatalog(FileReferenceCatalog value) {
        this.fileReferenceCatalog = value;
    }

    /**
     * Gets the value of the customMenuSetCatalog property.
     *
     * @return possible object is {@link CustomMenuSetCatalog }
     *
     */
    public CustomMenuSetCatalog getCustomMenuSetCatalog() {
        return customMenuSetCatalog;
    }

    /**
     * Sets the value of the customMenuSetCatalog property.
     *
     * @param value allowed object is {@link CustomMenuSetCatalog }
     *
     */
    public void setCustomMenuSetCatalog(CustomMenuSetCatalog value) {
        this.customMenuSetCatalog = value;
    }

    /**
     * Gets the value of the customMenuCatalog property.
     *
     * @return possible object is {@link CustomMenuCatalog }
     *
     */
    public CustomMenuCatalog getCustomMenuCatalog() {
        return customMenuCatalog;
    }

    /**
     * Sets the value of the customMenuCatalog property.
     *
     * @param value allowed object is {@link CustomMenuCatalog }
     *
     */
    public void setCustomMenuCatalog(CustomMenuCatalog value) {
        this.customMenuCatalog = value;
    }

    /**
     * Gets the value of the options property.
     *
     * @return possible object is {@link Options }
     *
     */
    public Options getOptions() {
        return options;
    }

    /**
     * Sets the value of the options property.
     *
     * @param value allowed object is {@link Options }
     *
     */
    public void setOptions(Options value) {
        this.options = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        // Null on a File built in code until setName is called, even though the attribute is
        // required.
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the path property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setPath(String value) {
        this.path = value;
    }

}
