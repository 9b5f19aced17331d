/*
 * Binds a Tab element describing one tab stop through four required child elements, always written
 * as position, type, fill character, then alignment character. Each value crosses an adapter
 * between XML text and the typed field, so Java callers see a Float, a String and two Integers.
 */
package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"position", "type", "fillChar", "alignChar"})
@XmlRootElement(name = "Tab")
public class Tab implements Serializable {
    private static final long serialVersionUID = 1L;

    // type = String.class tells JAXB the XML side is text. Adapter3 turns that text into the Float
    // held here and back again, while decimal only names the schema type.
    @XmlElement(name = "Position", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter3.class)
    @XmlSchemaType(name = "decimal")
    protected Float position;

    // Adapter4 sits between the element text and this String, so the stored value is whatever that
    // adapter yields.
    @XmlElement(name = "Type", required = true)
    @XmlJavaTypeAdapter(Adapter4.class)
    protected String type;

    // Both character fields go through Adapter2 and are held as Integer numbers rather than as
    // char values.
    @XmlElement(name = "FillChar", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer fillChar;

    @XmlElement(name = "AlignChar", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter2.class)
    @XmlSchemaType(name = "integer")
    protected Integer alignChar;

    public Tab() {
    }

    public Float getPosition() {
        return this.position;
    }

    public void setPosition(Float value) {
        this.position = value;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Integer getFillChar() {
        return this.fillChar;
    }

    public void setFillChar(Integer value) {
        this.fillChar = value;
    }

    public Integer getAlignChar() {
        return this.alignChar;
    }

    public void setAlignChar(Integer value) {
        this.alignChar = value;
    }
}
