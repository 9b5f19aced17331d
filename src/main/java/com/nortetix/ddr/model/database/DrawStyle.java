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
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;attribute name="fillColor" use="required" type="{}PackedTypeRGB" /&gt;
 *       &lt;attribute name="fillEffect" use="required" type="{}ByteTypeFillEffect" /&gt;
 *       &lt;attribute name="fillPat" use="required" type="{}ByteTypeFillPattern" /&gt;
 *       &lt;attribute name="lineColor" use="required" type="{}PackedTypeRGB" /&gt;
 *       &lt;attribute name="linePat" use="required" type="{}ByteTypeLinePattern" /&gt;
 *       &lt;attribute name="lineWidth" use="required" type="{}ByteTypeLineWidth" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DrawStyle")
public class DrawStyle implements Serializable {

	/**
	 * Carries only attributes, so no propOrder is needed. All six attributes are required by the
	 * schema, but each stays null when missing, since no validation happens by default.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The two colour attributes use different adapters, Adapter15 here and Adapter16 for
	 * lineColor, even though the schema gives both the same type. Swapping the adapters changes
	 * how each colour is converted.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter15.class)
	@XmlSchemaType(name = "anySimpleType")
	protected String fillColor;
	/**
	 * The pattern and width values are boxed Integer, so an absent attribute reads as null rather
	 * than zero. Adapter2 converts between the attribute text and the number. Unboxing a getter
	 * result without a null check throws NullPointerException.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer fillEffect;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer fillPat;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter16.class)
	@XmlSchemaType(name = "anySimpleType")
	protected String lineColor;
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer linePat;
	/**
	 * Uses the same Adapter2 conversion as the other numeric attributes. A null value is left out
	 * of the output entirely.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(Adapter2.class)
	@XmlSchemaType(name = "integer")
	protected Integer lineWidth;

	/**
	 * Gets the value of the fillColor property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFillColor() {
		return fillColor;
	}

	/**
	 * Sets the value of the fillColor property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFillColor(String value) {
		this.fillColor = value;
	}

	/**
	 * Gets the value of the fillEffect property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Integer }
	 *     
	 */
	public Integer getFillEffect() {
		return fillEffect;
	}

	/**
	 * Sets the value of the fillEffect property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Integer }
	 *     
	 */
	public void setFillEffect(Integer value) {
		this.fillEffect = value;
	}

	/**
	 * Gets the value of the fillPat property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Integer }
	 *     
	 */
	public Integer getFillPat() {
		return fillPat;
	}

	/**
	 * Sets the value of the fillPat property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Integer }
	 *     
	 */
	public void setFillPat(Integer value) {
		this.fillPat = value;
	}

	/**
	 * Gets the value of the lineColor property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getLineColor() {
		return lineColor;
	}

	/**
	 * Sets the value of the lineColor property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setLineColor(String value) {
		this.lineColor = value;
	}

	/**
	 * Gets the value of the linePat property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Integer }
	 *     
	 */
	public Integer getLinePat() {
		return linePat;
	}

	/**
	 * Sets the value of the linePat property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Integer }
	 *     
	 */
	public void setLinePat(Integer value) {
		this.linePat = value;
	}

	/**
	 * Gets the value of the lineWidth property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Integer }
	 *     
	 */
	public Integer getLineWidth() {
		return lineWidth;
	}

	/**
	 * Sets the value of the lineWidth property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Integer }
	 *     
	 */
	public void setLineWidth(Integer value) {
		this.lineWidth = value;
	}

}
