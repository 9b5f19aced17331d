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
 * Username, Password and FilterTables are optional elements. When they are absent their fields
 * stay null, so callers must check before dereferencing them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "username",
    "password",
    "filterTables"
})
@XmlRootElement(name = "OdbcDataSource")
public class OdbcDataSource implements Serializable{

	// Changing this value makes instances serialized earlier unreadable.
	private static final long serialVersionUID = 1L;
	
	@XmlElement(name = "Username")
    protected Username username;

	@XmlElement(name = "Password")
    protected Password password;

	@XmlElement(name = "FilterTables")
    protected FilterTables filterTables;

	// The XML attribute is "DSN", while the field and accessors use dsn and getDSN; renaming the
	// field does not change the XML name.
	@XmlAttribute(name = "DSN", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String dsn;

	// id is read through Adapter2. It is still null if the attribute is missing, despite being
	// marked required.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
    protected Integer id;

	// link, promptForLogin and useSso are optional attributes and stay null when absent.
	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String link;

	// Unlike the other string attributes here, name has no adapter, so JAXB's default string
	// handling binds it.
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
    protected String name;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String promptForLogin;

	@XmlAttribute
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
    protected String useSso;

    /**
     * 
     * @return
     *     possible object is
     *     {@link Username }
     */
    public Username getUsername() {
        return username;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Username }
     */
    public void setUsername(Username value) {
        this.username = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Password }
     */
    public Password getPassword() {
        return password;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Password }
     */
    public void setPassword(Password value) {
        this.password = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link FilterTables }
     */
    public FilterTables getFilterTables() {
        return filterTables;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link FilterTables }
     */
    public void setFilterTables(FilterTables value) {
        this.filterTables = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getDSN() {
        // The getter is named getDSN, not getDsn, so bean tools that derive property names from
        // getters will report "DSN".
        return dsn;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setDSN(String value) {
        this.dsn = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getLink() {
        return link;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setLink(String value) {
        this.link = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getPromptForLogin() {
        return promptForLogin;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setPromptForLogin(String value) {
        this.promptForLogin = value;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String}
     */
    public String getUseSso() {
        return useSso;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     {@link String}
     */
    public void setUseSso(String value) {
        this.useSso = value;
    }

}
