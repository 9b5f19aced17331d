/*
 * Binds the FieldList element to a repeated list of Field children and an optional quickFind
 * attribute; the list is created lazily and changed in place, since there is no setter.
 */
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
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "field"
})
@XmlRootElement(name = "FieldList")
public class FieldList implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Field")
    protected List<Field> field;
    @XmlAttribute
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "NCName")
    protected String quickFind;

    // Never returns null and returns the live list, so adding Field objects to it is how entries
    // are added for marshalling; the order in the list is the output order.
    public List<Field> getField() {
        if (field == null) {
            field = new ArrayList<Field>();
        }
        return this.field;
    }

    public String getQuickFind() {
        return quickFind;
    }

    public void setQuickFind(String value) {
        this.quickFind = value;
    }

}
