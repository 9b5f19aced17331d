/*
 * JAXB String adapter: unmarshal delegates to DataConverters.processAttribute and marshal to
 * DataConverters.printString. Access, Account, AccountOperation and Action put it on NCName
 * attributes.
 */
package com.nortetix.ddr.model.database;

import com.nortetix.ddr.model.DataConverters;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter1
    extends XmlAdapter<String, String>
{


    @Override
    public String unmarshal(String value) {
        return (DataConverters.processAttribute(value));
    }

    @Override
    public String marshal(String value) {
        return (DataConverters.printString(value));
    }

}
