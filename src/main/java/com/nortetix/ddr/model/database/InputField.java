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

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "field", "label" })
@XmlRootElement(name = "InputField")
public class InputField implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Field", required = true)
	protected Field field;
	@XmlElement(name = "Label", required = true)
	protected Label label;
	@XmlAttribute(name = "CommitState", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String commitState;

	@XmlAttribute(name = "UsePasswordCharacter", required = true)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "NCName")
	protected String usePasswordCharacter;

	// JAXB needs this no-argument constructor to create instances while reading.
	public InputField() {}

	// Builds the field reference and the label. fieldOrVariable must be non-null and take one of
	// two forms, which are tested in order.
	public InputField(String labelCalculation, String fieldOrVariable, @Nullable Boolean usePasswordCharacter,
			@Nullable Boolean commitState) {
		final var objectFactory = new ObjectFactory();
		// "$" is tested first, so "$a::b" becomes a variable, not a table reference.
		if (fieldOrVariable.startsWith("$")) {
			this.field = new Field();
			this.field.getVariable().add(fieldOrVariable);
		} else if (fieldOrVariable.contains("::")) {
			// For example, "Invoices::Total" gives table "Invoices" and field "Total". split takes
			// a regular expression, and "::" has no special meaning in one.
			String[] parts = fieldOrVariable.split("::");
			// Checked only when assertions are enabled. Otherwise any parts after the second are
			// ignored.
			assert parts.length == 2;
			this.field = objectFactory.createField(parts[0], parts[1]);
		} else {
			// A plain name with neither form, such as "Total", is rejected here.
			throw new IllegalArgumentException(
					"Expected $variableName or Table::column reference but received " + fieldOrVariable);
		}
		this.label = objectFactory.createLabel(labelCalculation);
		// Only an explicit FALSE turns commit off; null counts as true.
		this.commitState = objectFactory.trueFalseStringFor(!Boolean.FALSE.equals(commitState));
		// Only an explicit TRUE turns it on; null counts as false.
		this.usePasswordCharacter =
				objectFactory.trueFalseStringFor(Boolean.TRUE.equals(usePasswordCharacter));
	}

	/**
	 * Gets the value of the field property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Field }
	 * 
	 */
	public Field getField() {
		return field;
	}

	/**
	 * Sets the value of the field property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Field }
	 * 
	 */
	public void setField(Field value) {
		this.field = value;
	}

	/**
	 * Gets the value of the label property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Label }
	 * 
	 */
	public Label getLabel() {
		return label;
	}

	/**
	 * Sets the value of the label property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link Label }
	 * 
	 */
	public void setLabel(Label value) {
		this.label = value;
	}

	/**
	 * Gets the value of the commitState property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getCommitState() {
		return commitState;
	}

	/**
	 * Sets the value of the commitState property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setCommitState(String value) {
		this.commitState = value;
	}

	/**
	 * Gets the value of the usePasswordCharacter property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 * 
	 */
	public String getUsePasswordCharacter() {
		return usePasswordCharacter;
	}

	/**
	 * Sets the value of the usePasswordCharacter property.
	 * 
	 * @param value
	 *                allowed object is
	 *                {@link String }
	 * 
	 */
	public void setUsePasswordCharacter(String value) {
		this.usePasswordCharacter = value;
	}

}
