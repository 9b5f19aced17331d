package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Elements are written in propOrder order, with XSLHttp last, after the calculation elements.
 * Every element field must be listed there or building the JAXB context fails. Attributes are not
 * listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"xmlHttp", "xmlFile", "xslFile", "xmlCalc", "query", "queryCalc", "xslCalc", "xslHttp"})
@XmlRootElement(name = "Profile")
public class Profile implements Serializable {

    // Changing this value stops instances serialized with the old value from being read back.
    private final static long serialVersionUID = 1L;

    // The anyURI type has no adapter here, so the text is held as a plain String and is not parsed
    // as a URI.
    @XmlElement(name = "XMLHttp")
    @XmlSchemaType(name = "anyURI")
    protected String xmlHttp;
    @XmlElement(name = "XMLFile")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String xmlFile;
    // CollapsedStringAdapter trims the value and squeezes whitespace on unmarshal, so "  a   b "
    // is read back as "a b". A name with runs of spaces therefore does not round-trip.
    @XmlElement(name = "XSLFile")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String xslFile;
    // XMLCalc, Query, QueryCalc and XSLCalc are all optional, so their getters may return null.
    @XmlElement(name = "XMLCalc")
    protected XMLCalc xmlCalc;
    @XmlElement(name = "Query")
    protected Query query;
    @XmlElement(name = "QueryCalc")
    protected QueryCalc queryCalc;
    @XmlElement(name = "XSLCalc")
    protected XSLCalc xslCalc;
    @XmlElement(name = "XSLHttp")
    @XmlSchemaType(name = "anyURI")
    protected String xslHttp;
    // These attribute names are explicit, so the Java fields can be renamed safely. The dsn,
    // flags, password and table attributes below take their names from the fields.
    @XmlAttribute(name = "DataType", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String dataType;
    // Required only in the schema. A missing DataType or FirstRowIsData leaves the field null.
    @XmlAttribute(name = "FirstRowIsData", required = true)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String firstRowIsData;
    @XmlAttribute(name = "QueryType")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String queryType;
    // The anySimpleType attributes have no adapter, so the user name is kept as read, whitespace
    // included.
    @XmlAttribute(name = "UserName")
    @XmlSchemaType(name = "anySimpleType")
    protected String userName;
    @XmlAttribute(name = "XMLType")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String xmlType;
    @XmlAttribute(name = "XSLType")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String xslType;
    // The name comes from the field, so renaming dsn, flags, password or table renames the XML
    // attribute.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String dsn;
    // An Integer, so it is null when the attribute is absent. Check before unboxing.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer flags;
    // Held as the raw attribute text. This class applies no transformation to it.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String password;
    // An Integer, so it is null when the attribute is absent.
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer table;

    /**
     * Gets the value of the xmlHttp property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getXMLHttp() {
        // JAXB reads the field, not this accessor, so the XMLHttp spelling of the getter names has
        // no effect on binding.
        return xmlHttp;
    }

    /**
     * Sets the value of the xmlHttp property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setXMLHttp(String value) {
        this.xmlHttp = value;
    }

    /**
     * Gets the value of the xmlFile property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getXMLFile() {
        return xmlFile;
    }

    /**
     * Sets the value of the xmlFile property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setXMLFile(String value) {
        this.xmlFile = value;
    }

    /**
     * Gets the value of the xslFile property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getXSLFile() {
        return xslFile;
    }

    /**
     * Sets the value of the xslFile property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setXSLFile(String value) {
        this.xslFile = value;
    }

    /**
     * Gets the value of the xmlCalc property.
     * 
     * @return
     * possible object is
     * {@link XMLCalc }
     *     
     */
    public XMLCalc getXMLCalc() {
        return xmlCalc;
    }

    /**
     * Sets the value of the xmlCalc property.
     * 
     * @param value
     * allowed object is
     * {@link XMLCalc }
     *     
     */
    public void setXMLCalc(XMLCalc value) {
        this.xmlCalc = value;
    }

    /**
     * Gets the value of the query property.
     * 
     * @return
     * possible object is
     * {@link Query }
     *     
     */
    public Query getQuery() {
        return query;
    }

    /**
     * Sets the value of the query property.
     * 
     * @param value
     * allowed object is
     * {@link Query }
     *     
     */
    public void setQuery(Query value) {
        this.query = value;
    }

    /**
     * Gets the value of the queryCalc property.
     * 
     * @return
     * possible object is
     * {@link QueryCalc }
     *     
     */
    public QueryCalc getQueryCalc() {
        return queryCalc;
    }

    /**
     * Sets the value of the queryCalc property.
     * 
     * @param value
     * allowed object is
     * {@link QueryCalc }
     *     
     */
    public void setQueryCalc(QueryCalc value) {
        this.queryCalc = value;
    }

    /**
     * Gets the value of the xslCalc property.
     * 
     * @return
     * possible object is
     * {@link XSLCalc }
     *     
     */
    public XSLCalc getXSLCalc() {
        return xslCalc;
    }

    /**
     * Sets the value of the xslCalc property.
     * 
     * @param value
     * allowed object is
     * {@link XSLCalc }
     *     
     */
    public void setXSLCalc(XSLCalc value) {
        this.xslCalc = value;
    }

    /**
     * Gets the value of the xslHttp property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getXSLHttp() {
        return xslHttp;
    }

    /**
     * Sets the value of the xslHttp property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setXSLHttp(String value) {
        this.xslHttp = value;
    }

    /**
     * Gets the value of the dataType property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setDataType(String value) {
        this.dataType = value;
    }

    /**
     * Gets the value of the firstRowIsData property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getFirstRowIsData() {
        return firstRowIsData;
    }

    /**
     * Sets the value of the firstRowIsData property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setFirstRowIsData(String value) {
        this.firstRowIsData = value;
    }

    /**
     * Gets the value of the queryType property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getQueryType() {
        return queryType;
    }

    /**
     * Sets the value of the queryType property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setQueryType(String value) {
        this.queryType = value;
    }

    /**
     * Gets the value of the userName property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the value of the userName property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * Gets the value of the xmlType property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getXMLType() {
        return xmlType;
    }

    /**
     * Sets the value of the xmlType property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setXMLType(String value) {
        this.xmlType = value;
    }

    /**
     * Gets the value of the xslType property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getXSLType() {
        return xslType;
    }

    /**
     * Sets the value of the xslType property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setXSLType(String value) {
        this.xslType = value;
    }

    /**
     * Gets the value of the dsn property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getDsn() {
        return dsn;
    }

    /**
     * Sets the value of the dsn property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setDsn(String value) {
        this.dsn = value;
    }

    /**
     * Gets the value of the flags property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getFlags() {
        return flags;
    }

    /**
     * Sets the value of the flags property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setFlags(Integer value) {
        this.flags = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     * possible object is
     * {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     * allowed object is
     * {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the table property.
     * 
     * @return
     * possible object is
     * {@link Integer }
     *     
     */
    public Integer getTable() {
        return table;
    }

    /**
     * Sets the value of the table property.
     * 
     * @param value
     * allowed object is
     * {@link Integer }
     *     
     */
    public void setTable(Integer value) {
        this.table = value;
    }

}
