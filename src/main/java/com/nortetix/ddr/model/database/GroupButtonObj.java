package com.nortetix.ddr.model.database;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Children are written in propOrder: all Object and ObjectStyle entries first, in list order, then
 * the optional Step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "objectOrObjectStyle", "step" })
@XmlRootElement(name = "GroupButtonObj")
public class GroupButtonObj implements Serializable {

	private static final long serialVersionUID = 1L;

	// The mixed list is typed as Serializable, so LayoutObject and ObjectStyle must both implement
	// it. When writing, each entry's class decides whether it appears as Object or ObjectStyle.
	@XmlElements({
			@XmlElement(name = "Object", type = LayoutObject.class),
			@XmlElement(name = "ObjectStyle", type = ObjectStyle.class)
	})
	protected List<Serializable> objectOrObjectStyle;
	@XmlElement(name = "Step")
	protected Step step;
	// numOfObjs is a separately stored attribute. Nothing here keeps it equal to the size of
	// objectOrObjectStyle, so the two can drift apart when the list is edited.
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer numOfObjs;

	/**
	 * Gets the value of the objectOrObjectStyle property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the objectOrObjectStyle property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getObjectOrObjectStyle().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link LayoutObject  }
	 * {@link ObjectStyle  }
	 * 
	 * 
	 */
	public List<Serializable> getObjectOrObjectStyle() {
		// Created once on first access and then returned live.
		if (objectOrObjectStyle == null) {
			objectOrObjectStyle = new ArrayList<>();
		}
		return this.objectOrObjectStyle;
	}

	/**
	 * Gets the value of the step property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Step }
	 * 
	 */
	public Step getStep() {
		return step;
	}

	/**
	 * Sets the value of the step property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Step }
	 * 
	 */
	public void setStep(Step value) {
		this.step = value;
	}

	/**
	 * Gets the value of the numOfObjs property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Integer }
	 * 
	 */
	public Integer getNumOfObjs() {
		return numOfObjs;
	}

	/**
	 * Sets the value of the numOfObjs property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Integer }
	 * 
	 */
	public void setNumOfObjs(Integer value) {
		this.numOfObjs = value;
	}

}
