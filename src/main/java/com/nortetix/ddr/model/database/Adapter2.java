/*
 * JAXB adapter that turns XML text into an Integer through DataConverters.parseInt and back
 * through printInt. Account's id and AltFillStyle's fillEffect and fillPat use it.
 */
package com.nortetix.ddr.model.database;

import com.nortetix.ddr.model.DataConverters;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter2
    extends XmlAdapter<String, Integer>
{


    @Override
    public Integer unmarshal(String value) {
        return (DataConverters.parseInt(value));
    }

    @Override
    public String marshal(Integer value) {
        return (DataConverters.printInt(value));
    }

}
