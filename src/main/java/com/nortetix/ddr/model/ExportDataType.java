/*
 * Export format codes whose text form turns each underscore into a space, so DBF_ prints as "DBF
 * ".
 */
package com.nortetix.ddr.model;

public enum ExportDataType {
    XLSXE, XMLE, FMPR, HTML, MRGE, DBF_, COMS, TABS;

    @Override
    public String toString() {
        return super.toString().replace('_', ' ');
    }
}
