/*
 * Adds a position in the query text to the fields of ApiFault. It is also the base of the field,
 * object, query and search faults listed in XmlSeeAlso, which lets JAXB bind them from this type.
 */
package com.sforce.soap.partner.fault;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A fault in the text of a query or search: row and column (both from 1) tell where in that text
 * the server stopped understanding it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApiQueryFault", propOrder = {"row", "column"})
@XmlSeeAlso({InvalidFieldFault.class, InvalidSObjectFault.class, MalformedQueryFault.class,
        MalformedSearchFault.class})
public class ApiQueryFault extends ApiFault {

  // Primitives: a fault that carries no row or column reads 0, which lies outside the 1-based
  // range.
  protected int row;
  protected int column;

  public int getRow() {
    return row;
  }

  public void setRow(int value) {
    this.row = value;
  }

  public int getColumn() {
    return column;
  }

  public void setColumn(int value) {
    this.column = value;
  }

}
