/*
 * JAXB adapter that turns XML text into a Float through DataConverters.parseDecimal and back
 * through DataConverters.printDecimal, adding no logic of its own.
 */
package com.nortetix.ddr.model.database;

import com.nortetix.ddr.model.DataConverters;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter3
    extends XmlAdapter<String, Float>
{


    @Override
    public Float unmarshal(String value) {
        return (DataConverters.parseDecimal(value));
    }

    @Override
    public String marshal(Float value) {
        return (DataConverters.printDecimal(value));
    }

}
