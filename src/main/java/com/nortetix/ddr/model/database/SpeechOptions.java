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
 * Maps SpeechOptions. Each attribute here gives its name explicitly, so the capitalised XML names
 * differ from the Java field names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SpeechOptions")
public class SpeechOptions implements Serializable {

  private final static long serialVersionUID = 1L;
  /**
   * Optional attribute: null when absent and omitted on marshalling.
   */
  @XmlAttribute(name = "VoiceCreator")
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String voiceCreator;
  /**
   * Required as schema metadata only. A missing VoiceId leaves voiceId null, so unboxing needs a
   * null check.
   */
  @XmlAttribute(name = "VoiceId", required = true)
  @XmlJavaTypeAdapter(Adapter2 .class)
  @XmlSchemaType(name = "integer")
  protected Integer voiceId;
  /**
   * The only attribute here with no adapter. Its text reaches the field without the Adapter1 step
   * that the NCName attributes pass through.
   */
  @XmlAttribute(name = "VoiceName")
  @XmlSchemaType(name = "anySimpleType")
  protected String voiceName;
  /**
   * Required like VoiceId, but still null when the attribute is absent and no schema is applied.
   */
  @XmlAttribute(name = "WaitForCompletion", required = true)
  @XmlJavaTypeAdapter(Adapter1.class)
  @XmlSchemaType(name = "NCName")
  protected String waitForCompletion;

  /**
   * Gets the value of the voiceCreator property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getVoiceCreator() {
    return voiceCreator;
  }

  /**
   * Sets the value of the voiceCreator property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setVoiceCreator(String value) {
    this.voiceCreator = value;
  }

  /**
   * Gets the value of the voiceId property.
   * 
   * @return
   *     possible object is
   *     {@link Integer }
   *     
   */
  public Integer getVoiceId() {
    return voiceId;
  }

  /**
   * Sets the value of the voiceId property.
   * 
   * @param value
   *     allowed object is
   *     {@link Integer }
   *     
   */
  public void setVoiceId(Integer value) {
    this.voiceId = value;
  }

  /**
   * Gets the value of the voiceName property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getVoiceName() {
    return voiceName;
  }

  /**
   * Sets the value of the voiceName property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setVoiceName(String value) {
    this.voiceName = value;
  }

  /**
   * Gets the value of the waitForCompletion property.
   * 
   * @return
   *     possible object is
   *     {@link String }
   *     
   */
  public String getWaitForCompletion() {
    return waitForCompletion;
  }

  /**
   * Sets the value of the waitForCompletion property.
   * 
   * @param value
   *     allowed object is
   *     {@link String }
   *     
   */
  public void setWaitForCompletion(String value) {
    this.waitForCompletion = value;
  }

}
