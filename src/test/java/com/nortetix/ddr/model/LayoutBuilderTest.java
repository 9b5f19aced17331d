/*
 * Checks LayoutBuilder by a round trip: objects added to a builder are written with toXml as an
 * fmxmlsnippet and read back with DdrParser.parseLayoutXml. The parsed objects must keep the order
 * they were added in, along with the field name, the object name and the web-viewer flags. main
 * builds a sample layout and puts it on the system clipboard, so its test reads the clipboard back
 * through the same parser.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.Layout;
import com.nortetix.ddr.model.database.LayoutObject;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LayoutBuilderTest {

    /** The built layout comes out as an fmxmlsnippet that DdrParser reads back. */
    @Test
    void layoutXmlParsesBack() throws Exception {
        LayoutBuilder builder = new LayoutBuilder();
        builder.field(new Rectangle(10, 20, 100, 18), "Items::price");
        builder.text(new Rectangle(10, 0, 100, 18), "Price");
        // webViewer returns the object it adds, so setName can be chained on it; the name must
        // come back on the third parsed object.
        builder.webViewer(new Rectangle(10, 50, 64, 64), "\"about:blank\"",
                EnumSet.of(LayoutBuilder.WebViewerOptions.AllowInteraction, LayoutBuilder.WebViewerOptions.DisplayStatusMessages)).setName("viewer");
        String xml = builder.toXml();

        Layout layout = new DdrParser().parseLayoutXml(DdrParser.createDatabaseParser(), xml);
        assertEquals(3, layout.getObjectOrObjectStyle().size());
        LayoutObject field = (LayoutObject) layout.getObjectOrObjectStyle().get(0);
        assertEquals("Items::price", field.getFieldObj().getName().getContent().get(0).toString());
        LayoutObject viewer = (LayoutObject) layout.getObjectOrObjectStyle().get(2);
        assertEquals("viewer", viewer.getName());
        // The two chosen options come back combined into one flag-set number, which is compared
        // here as a whole.
        assertEquals(0x8009, viewer.getExternalObj().getExternalFlagSet());
    }

    /** main puts its sample layout on the clipboard; without a display it gets as far as the clipboard. */
    @Test
    void mainPutsLayoutOnClipboard() throws Exception {
        // Without a display the AWT clipboard cannot be reached, so main is expected to throw
        // HeadlessException there, and the content check runs only on a machine with a display.
        if (GraphicsEnvironment.isHeadless()) {
            assertThrows(HeadlessException.class, () -> LayoutBuilder.main(new String[0]));
            return;
        }
        LayoutBuilder.main(new String[0]);
        String xml = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        Layout layout = new DdrParser().parseLayoutXml(DdrParser.createDatabaseParser(), xml);
        // The sample layout's third object must carry the name "response".
        assertEquals("response", ((LayoutObject) layout.getObjectOrObjectStyle().get(2)).getName());
    }
}
