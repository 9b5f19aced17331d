/*
 * JAXB String adapter with no logic of its own: unmarshal returns DataConverters.internString of
 * the text, and marshal returns DataConverters.printString.
 */
package com.nortetix.ddr.model.database;

import com.nortetix.ddr.model.DataConverters;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter13
    extends XmlAdapter<String, String>
{


    @Override
    public String unmarshal(String value) {
        return (DataConverters.internString(value));
    }

    @Override
    public String marshal(String value) {
        return (DataConverters.printString(value));
    }

}
