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

/**
 * Maps SortList: a value attribute plus repeated Sort child elements, kept in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "sort"
})
@XmlRootElement(name = "SortList")
public class SortList implements Serializable {

  private final static long serialVersionUID = 1L;
  // Required means the schema expects at least one Sort. An empty list marshals with no Sort
  // elements, and nothing here prevents that.
  @XmlElement(name = "Sort", required = true)
  protected List<Sort> sort;
  @XmlAttribute(required = true)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String value;

  /**
   * Gets the value of the sort property.
   * 
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the sort property.

   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getSort().add(newItem);
   * </pre>

   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link Sort }
   * 
   * 
   */
  public List<Sort> getSort() {
    // Lazy creation means getSort never returns null. Callers add, remove or reorder through this
    // same list, and duplicates are kept.
    if (sort == null) {
      sort = new ArrayList<Sort>();
    }
    return this.sort;
  }

  /**
   * Gets the value of the value property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getValue() {
    return value;
  }

  /**
   * Sets the value of the value property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setValue(String value) {
    this.value = value;
  }

}
