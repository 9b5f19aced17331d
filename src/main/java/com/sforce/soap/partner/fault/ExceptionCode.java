/*
 * Lists fault codes whose XML text is the constant name itself.
 */
package com.sforce.soap.partner.fault;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The code an ApiFault carries: one for each fault of this package, and the code of an unknown or
 * expired session. A code not listed here unmarshals as null.
 */
@XmlType(name = "ExceptionCode")
@XmlEnum
public enum ExceptionCode {

  INVALID_FIELD,
  INVALID_ID_FIELD,
  INVALID_LOGIN,
  INVALID_NEW_PASSWORD,
  INVALID_QUERY_LOCATOR,
  INVALID_SESSION_ID,
  INVALID_TYPE,
  MALFORMED_QUERY,
  MALFORMED_SEARCH,
  UNKNOWN_EXCEPTION;

  /**
   * Returns name(), so INVALID_FIELD is written as the text INVALID_FIELD.
   */
  public String value() {
    return name();
  }

  /**
   * Uses valueOf, which is case-sensitive and throws IllegalArgumentException for an unknown name
   * and NullPointerException for null.
   */
  public static ExceptionCode fromValue(String v) {
    return valueOf(v);
  }

}
