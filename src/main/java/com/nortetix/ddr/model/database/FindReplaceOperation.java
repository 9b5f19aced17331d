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
 * Attributes only, and none is marked required. Every getter may return null when its attribute is
 * absent from the document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "FindReplaceOperation")
public class FindReplaceOperation implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The first four attributes carry explicit capitalised XML names. Renaming their fields leaves
     * the XML names unchanged.
     */
    @XmlAttribute(name = "AcrossOptions")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String acrossOptions;
    @XmlAttribute(name = "MatchCase")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String matchCase;
    @XmlAttribute(name = "MatchWholeWords")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String matchWholeWords;
    @XmlAttribute(name = "WithinOptions")
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String withinOptions;
    /**
     * direction and type have no explicit name, so their XML names follow the field names.
     * Renaming either field renames the attribute in both reading and writing. All six attributes
     * pass through Adapter1.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String direction;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "NCName")
    protected String type;

    /**
     * Gets the value of the acrossOptions property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAcrossOptions() {
        return acrossOptions;
    }

    /**
     * Sets the value of the acrossOptions property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setAcrossOptions(String value) {
        this.acrossOptions = value;
    }

    /**
     * Gets the value of the matchCase property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getMatchCase() {
        return matchCase;
    }

    /**
     * Sets the value of the matchCase property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setMatchCase(String value) {
        this.matchCase = value;
    }

    /**
     * Gets the value of the matchWholeWords property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getMatchWholeWords() {
        return matchWholeWords;
    }

    /**
     * Sets the value of the matchWholeWords property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setMatchWholeWords(String value) {
        this.matchWholeWords = value;
    }

    /**
     * Gets the value of the withinOptions property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getWithinOptions() {
        return withinOptions;
    }

    /**
     * Sets the value of the withinOptions property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setWithinOptions(String value) {
        this.withinOptions = value;
    }

    /**
     * Gets the value of the direction property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDirection() {
        return direction;
    }

    /**
     * Sets the value of the direction property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDirection(String value) {
        this.direction = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

}
