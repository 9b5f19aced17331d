/*
 * Builds a MessageToClient for an insert and checks the text that appendTo writes. It is a single
 * Let whose fixed variables $$hub, $command, $table and $sessionId come first, then the set
 * variables in the order they were set, and it ends in True.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.core.AppSettings;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * What the client evaluates: one FileMaker Let() per message, with the values as FileMaker literals.
 */
class MessageToClientTest {
    static {
        // MessageToClient and BinaryTransfer keep the context name they find when first used, and the embedded web
        // apps of later tests in this JVM share those classes: it is set as the web app sets it
        AppSettings.getSharedInstance().setProperty("contextName", "MirrorSync");
    }


    @Test
    void valuesBecomeFileMakerLiteralsInALet() throws Exception {
        // $$hub is set last but written first, ahead of the command.
        MessageToClient message = new MessageToClient("insert", "s1", "Contacts", null, 6.2f)
            .set("$name", "say \"hi\"\r\nbye", false, false)
            .set("$count", 3, false, false)
            .set("$flag", true, false, false)
            .set("$json", "a\"b\n", false, true)
            .set("$$hub", 1, false, false);
        StringWriter out = new StringWriter();
        message.appendTo(out);
        // A quote becomes a backslash and a quote, CR LF becomes the pilcrow, and true becomes 1.
        // The value set with its last flag true is escaped twice, so its backslash, quote and
        // newline come out as escaped text.
        assertEquals("Let([$$hub=1;$command=\"insert\";$table=\"Contacts\";$sessionId=\"s1\";$name=\"say \\\"hi\\\"\u00B6bye\";"
            + "$count=3;$flag=1;$json=\"a\\\\\\\"b\\\\n\"];True)", out.toString());
    }
}
