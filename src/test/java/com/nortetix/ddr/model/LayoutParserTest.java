/*
 * Checks LayoutParser, which walks a layout's objects and hands each one to a protected callback
 * chosen by its kind. The test subclasses it anonymously and records what the field, text-string
 * and character-style callbacks receive. Callbacks the test does not track either add a marker or
 * do nothing, so an unexpected portal, tab, graphic or other object would show up in the list and
 * break the comparison. The expected list fixes both the order of the calls and the values passed:
 * the field's width taken from its bounds, and the text's content, font size and bold flag.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.Bounds;
import com.nortetix.ddr.model.database.CharacterStyle;
import com.nortetix.ddr.model.database.DrawStyle;
import com.nortetix.ddr.model.database.FileReport;
import com.nortetix.ddr.model.database.Layout;
import com.nortetix.ddr.model.database.LayoutObject;
import com.nortetix.ddr.model.database.ObjectStyle;
import com.nortetix.ddr.model.database.ParagraphStyle;
import com.nortetix.ddr.model.database.PortalObj;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LayoutParserTest {

    /** Visits the test layout: one field and one text object, whose text comes as a string. */
    @Test
    void visitsFieldsAndText() throws Exception {
        // The report is unmarshalled straight from the resource with the database unmarshaller,
        // without the summary file, because only its first layout is needed.
        FileReport report = (FileReport) DdrParser.createDatabaseParser().unmarshal(getClass().getResource("/ddr/Shop_fmp12.xml"));
        Layout layout = (Layout) report.getFile().getLayoutCatalog().getGroupOrLayout().get(0);
        List<String> seen = new ArrayList<>();
        new LayoutParser() {
            @Override protected void field(LayoutObject lo, String name, Bounds bounds) {
                // rectFor turns the DDR bounds into a rectangle whose width is recorded, 190.0 for
                // the test field.
                seen.add("field " + name + " " + rectFor(bounds).getWidth());
            }
            @Override protected void textObjCharacterStyle(LayoutObject lo, CharacterStyle cs, Font readFont, Bounds bounds, DrawStyle drawStyle) {
                seen.add("text " + plainTextFor(lo.getTextObj()) + " " + readFont.getSize() + (readFont.isBold() ? " bold" : ""));
            }
            @Override protected void portal(LayoutObject lo, PortalObj portalObj, Bounds bounds) { seen.add("portal"); }
            @Override protected void other(LayoutObject lo, Bounds bounds) { seen.add("other"); }
            @Override protected void tabControl(LayoutObject lo, Bounds bounds) { seen.add("tab"); }
            @Override protected void graphic(LayoutObject lo, Icon icon, Bounds bounds) { seen.add("graphic"); }
            @Override protected void textObjParagraphStyle(LayoutObject lo, ParagraphStyle paragraphStyle, Bounds bounds, DrawStyle drawStyle) { }
            @Override protected void textObjString(LayoutObject lo, String theString, Bounds bounds, DrawStyle drawStyle) {
                // Blank strings are skipped, so only visible text is recorded; whitespace-only
                // strings passed here would otherwise appear in the expected list.
                if (!theString.isBlank()) seen.add("string " + theString);
            }
            @Override protected void objectStyle(ObjectStyle objectStyle) { }
        }.parse(layout);

        // The string callback must fire before the character-style callback for the same text
        // object, which is why "string Price" comes before "text Price 12 bold".
        assertEquals(List.of("field Items::price 190.0", "string Price", "text Price 12 bold"), seen);
    }
}
