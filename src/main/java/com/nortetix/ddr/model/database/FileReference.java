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
 * Bound by field access. The only child element is the optional UniversalPathList, while id and
 * name are required attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "universalPathList"
})
@XmlRootElement(name = "FileReference")
public class FileReference implements Serializable {

    private static final long serialVersionUID = 1L;
    // There is no required flag, so a FileReference without a UniversalPathList element is valid
    // and leaves this field null.
    @XmlElement(name = "UniversalPathList")
    protected UniversalPathList universalPathList;
    // The id is a boxed Integer so that a missing attribute stays null instead of reading as 0.
    // Conversion between the attribute text and the Integer goes through Adapter2.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer id;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String link;
    // Uses Adapter5, not the Adapter1 used by link, so changes to Adapter1 do not affect how name
    // is read or written.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(Adapter5.class)
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    // Kept as the raw attribute text. The anyURI schema type is not checked, and no URI parsing
    // happens here.
    @XmlAttribute
    @XmlSchemaType(name = "anyURI")
    protected String pathList;

    /**
     * Gets the value of the universalPathList property.
     *
     * @return possible object is {@link UniversalPathList }
     *
     */
    public UniversalPathList getUniversalPathList() {
        return universalPathList;
    }

    /**
     * Sets the value of the universalPathList property.
     *
     * @param value allowed object is {@link UniversalPathList }
     *
     */
    public void setUniversalPathList(UniversalPathList value) {
        this.universalPathList = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setId(Integer value) {
        this.id = value;
    }

    /**
     * Gets the value of the link property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getLink() {
        return link;
    }

    /**
     * Sets the value of the link property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setLink(String value) {
        this.link = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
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
     * Gets the value of the pathList property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getPathList() {
        return pathList;
    }

    /**
     * Sets the value of the pathList property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setPathList(String value) {
        this.pathList = value;
    }

}
