/*
 * Builds a script with ScriptBuilder2, a comment and then a try loop whose body calls a script and
 * whose error branch exits with the error, and checks both outputs: the XML, parsed back by
 * DdrParser, and the text from toScript. A second builder checks that an import step keeps its
 * target field mapping through the same round trip.
 */
package com.nortetix.ddr.model;

import com.nortetix.ddr.model.database.Script;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptBuilder2Test {

    /** The steps come out as an fmxmlsnippet of steps that reads back inside a Script element, and as text. */
    @Test
    void stepsParseBackAndReadAsText() throws Exception {
        ScriptBuilder2 builder = new ScriptBuilder2();
        builder.Comment("sync");
        builder.tryLoop(
                () -> builder.PerformScript("\"Push\"", "$payload", null, 7),
                () -> builder.ExitScript("$e"));
        String xml = builder.toXml();

        // Strips the fmxmlsnippet wrapper tags so the bare steps can sit inside a Script element
        // for parseScriptXml.
        String steps = xml.replaceAll("</?fmxmlsnippet[^>]*>", "");
        Script script = new DdrParser().parseScriptXml(DdrParser.createDatabaseParser(), "<Script name=\"s\">" + steps + "</Script>");
        // comment, clear error, loop, perform script, error check, exit loop, end loop, if, exit script, end if
        assertEquals(10, script.getStepList().getStep().size());
        // Index 3 is the perform script step; the quoted name passed to PerformScript reads back
        // without its quotes.
        assertEquals("Push", script.getStepList().getStep().get(3).getScript().getName());
        assertEquals(String.join("\n",
                "// sync",
                "// try loop start",
                "$error_1=\"\"",
                "while(true) {",
                "\tperformScript(Push, $payload)",
                "\tif ( Case ( Get ( LastError ) ; Let ( $error_1 = Get ( LastError ) ; True ) ) ) break",
                "\tif ( True ) break",
                "}",
                "if(Let ( $e = $error_1 ; not isempty ( $e ) )) {",
                "\treturn $e",
                "}"), builder.toScript());

        ScriptBuilder2 importer = new ScriptBuilder2();
        importer.ImportRecords(true, null, null, null, "Person", new ScriptBuilder.TargetField(ScriptBuilder.MappingType.Import, "Name"));
        Script imported = new DdrParser().parseScriptXml(DdrParser.createDatabaseParser(),
                "<Script name=\"i\">" + importer.toXml().replaceAll("</?fmxmlsnippet[^>]*>", "") + "</Script>");
        assertEquals("Import", imported.getStepList().getStep().get(0).getTargetFields().getField().get(0).getMap());
    }
}
