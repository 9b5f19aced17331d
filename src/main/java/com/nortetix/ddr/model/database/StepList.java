package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps StepList, a sequence of Step elements with no attributes. The list keeps their document
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
  "step"
})
@XmlRootElement(name = "StepList")
public class StepList implements Serializable {

  private final static long serialVersionUID = 1L;
  @XmlElement(name = "Step")
  protected List<Step> step;

  /**
   * Gets the value of the step property.
   * 
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the step property.

   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getStep().add(newItem);
   * </pre>

   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link Step }
   * 
   * 
   */
  public List<Step> getStep() {
    // Lazy creation makes getStep never return null. An empty list marshals as an empty StepList
    // element.
    if (step == null) {
      step = new ArrayList<Step>();
    }
    return this.step;
  }

}
