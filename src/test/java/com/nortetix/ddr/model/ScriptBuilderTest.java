/*
 * Checks ScriptBuilder, which collects a script one call per step and writes it out with toXml.
 * The round-trip test reads that XML back with DdrParser and checks a step's find criterion and a
 * path list of two lines. The other tests cover how calculation literals are escaped, that blocks
 * must close in the order they opened, and that the step count is checked only when the XML is
 * written.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.Field;
import com.nortetix.ddr.model.database.ObjectFactory;
import com.nortetix.ddr.model.database.RequestRow;
import com.nortetix.ddr.model.database.Script;
import com.nortetix.ddr.model.database.Step;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptBuilderTest {

    /** A whole script comes out as an fmxmlsnippet that DdrParser reads back, path lists included. */
    @Test
    void scriptXmlParsesBack() throws Exception {
        ScriptBuilder builder = new ScriptBuilder(19);
        ObjectFactory factory = new ObjectFactory();
        builder.scriptBegin("Expensive items", true);
        builder.setErrorCapture(true);
        builder.ifBegin("Get ( FoundCount ) = 0");
        builder.performFind(factory.createRequestRow("Include", factory.createField("Items", "price"), ">100"));
        builder.else_();
        builder.exportRecords(true, ExportDataType.TABS, "file:a.tab\rfile:b.tab", List.<Field>of(factory.createField("Items", "id")), null);
        builder.endIf();
        String xml = builder.toXml();
        // A carriage return separates the two paths, and it must appear as the character reference
        // &#13; because XML parsing turns a literal carriage return into a line feed.
        assertTrue(xml.contains("<UniversalPathList>file:a.tab&#13;file:b.tab</UniversalPathList>"), xml);

        Script script = new DdrParser().parseScriptXml(DdrParser.createDatabaseParser(), xml);
        assertEquals("Expensive items", script.getName());
        List<Step> steps = script.getStepList().getStep();
        // scriptBegin names the script but adds no step, so the six steps run from error capture
        // to End If, with the find at index 2 and the export at index 4.
        assertEquals(6, steps.size());
        RequestRow request = (RequestRow) steps.get(2).getQuery().getContent().get(0);
        assertEquals(">100", request.getCriteria().get(0).getText().toString());
        assertEquals("file:a.tab\rfile:b.tab", steps.get(4).getUniversalPathList().getValue());
    }

    /** A calculation literal escapes backslashes as well as quotes, so a trailing one keeps the closing quote. */
    @Test
    void calcLiteralEscapesBackslashes() {
        // The input reads C:\dir\ "x" and must come out as "C:\\dir\\ \"x\"": each backslash
        // doubled, each quote preceded by a backslash, and the result wrapped in quotes.
        assertEquals("\"C:\\\\dir\\\\ \\\"x\\\"\"", new ScriptBuilder(19).calcLiteral("C:\\dir\\ \"x\""));
    }

    /** Blocks must close in order; the step ids tell an If from a Loop. */
    @Test
    void refusesUnbalancedBlocks() {
        ScriptBuilder builder = new ScriptBuilder(19);
        builder.loop();
        // An open Loop cannot take an elseIf or be closed by endIf, and the two calls fail with
        // different exception types.
        assertThrows(IllegalArgumentException.class, () -> builder.elseIf("True"));
        assertThrows(IllegalStateException.class, builder::endIf);
    }

    /** A script of more than 32,768 steps is refused. */
    @Test
    void refusesTooManySteps() {
        ScriptBuilder builder = new ScriptBuilder(19);
        for (int i = 0; i < 32769; i++) {
            // None of the 32,769 haltScript calls throws, because the limit is checked only in
            // toXml, and the exception reports the step count it found.
            builder.haltScript();
        }
        ScriptTooLargeException e = assertThrows(ScriptTooLargeException.class, builder::toXml);
        assertEquals(32769, e.getSize());
    }
}
