/*
 * Checks DdrParser on the test resource /ddr/Summary.xml. parseDatabaseReports reads the summary
 * with one unmarshaller and each database report it links to with the other, after which a report
 * is looked up by its link name. The assertions then walk the model: base tables and fields, a
 * layout's objects, a script's steps with their find request and path list, and the accounts.
 * Together they confirm that each catalog was filled. Catalog lists hold more than one element
 * type, so entries are cast or filtered by class.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.BaseTable;
import com.nortetix.ddr.model.database.FileReport;
import com.nortetix.ddr.model.database.Layout;
import com.nortetix.ddr.model.database.LayoutObject;
import com.nortetix.ddr.model.database.RequestRow;
import com.nortetix.ddr.model.database.Script;
import com.nortetix.ddr.model.database.Step;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class DdrParserTest {

    /** Reads the summary, then the one database report it links to. */
    @Test
    void readsSummaryAndDatabaseReport() throws Exception {
        File summary = new File(getClass().getResource("/ddr/Summary.xml").toURI());
        DdrParser parser = new DdrParser(summary);
        parser.parseDatabaseReports(DdrParser.createSummaryParser(), DdrParser.createDatabaseParser(), null);

        assertEquals(1, parser.getDatabaseReports().size());
        FileReport report = parser.getFileReportForLink("Shop_fmp12.xml");
        // The model's own File type is written out in full because java.io.File is imported for
        // the resource path.
        com.nortetix.ddr.model.database.File file = report.getFile();

        BaseTable items = file.getBaseTableCatalog().getBaseTable().get(0);
        assertEquals("Items", items.getName());
        assertEquals("price", items.getFieldCatalog().getField().get(1).getName());

        // The first entry of the layout catalog must be a layout and not a group, or this cast
        // fails.
        Layout layout = (Layout) file.getLayoutCatalog().getGroupOrLayout().get(0);
        LayoutObject fieldObject = (LayoutObject) layout.getObjectOrObjectStyle().get(0);
        assertEquals(1, fieldObject.getConditionalFormatting().getItem().size());

        Script script = (Script) file.getScriptCatalog().getGroupOrScript().get(0);
        List<Step> steps = script.getStepList().getStep();
        assertEquals(3, steps.size());
        // The query content mixes a RequestRow with other content, so the first RequestRow is
        // picked by type rather than by position.
        RequestRow request = (RequestRow) steps.get(1).getQuery().getContent().stream()
                .filter(RequestRow.class::isInstance).findFirst().orElseThrow();
        assertEquals("Include", request.getOperation());
        assertEquals("file:items.csv", steps.get(2).getUniversalPathList().getValue());
        assertEquals("Admin", file.getAccountCatalog().getAccount().get(0).getName());
    }
}
