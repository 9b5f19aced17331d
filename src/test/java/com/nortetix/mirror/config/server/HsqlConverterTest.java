/*
 * Checks the HsqlConverter command-line tool end to end. A file HSQLDB database is built in a
 * temporary directory, and the tool is started in a child JVM with the writeScript action. Its
 * exit code, its standard output and the script it writes are then compared. A second run with an
 * unusable JDBC URL checks the failure path: the output begins with "failure" and the exception,
 * and no script is written.
 */
package com.nortetix.mirror.config.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HsqlConverterTest {

    /** Runs the tool in its own JVM, since a failure ends it with System.exit (Surefire's java.class.path names only its booter jar); returns exit code and output lines. */
    private static List<String> run(String... args) throws Exception {
        // The child uses the same java executable as this JVM, or "java" from the path when the
        // process info has no command.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), HsqlConverter.class.getName()));
        command.addAll(List.of(args));
        // Standard error is discarded, so only standard output is read. It is read to the end
        // before waitFor, so a full pipe cannot stall the child.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        List<String> result = new ArrayList<>(List.of(String.valueOf(process.waitFor())));
        // The -1 limit keeps trailing empty strings, so output ending in a newline yields a last
        // "" element, which the assertions rely on.
        result.addAll(List.of(out.split("\n", -1)));
        return result;
    }

    @Test
    void writeScriptWritesTheScriptOrPrintsTheFailureAndExitsWithOne(@TempDir Path dir) throws Exception {
        // shutdown=true makes HSQLDB close the file database when the last connection closes, so
        // the data is on disk before the child opens it.
        String url = "jdbc:hsqldb:file:" + dir.resolve("store") + ";shutdown=true";
        try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE item (id INTEGER PRIMARY KEY, name VARCHAR(20))");
            // The doubled quote is SQL's escape for an apostrophe; the script check below expects
            // it to stay escaped.
            s.execute("INSERT INTO item VALUES (7, 'O''Brien')");
        }
        File script = dir.resolve("out.script").toFile();

        List<String> ok = run("writeScript", url, "'SA'", "''", script.getPath());
        assertEquals("0", ok.get(0));
        assertEquals("success", ok.get(1));
        assertTrue(ok.get(2).endsWith("/org/hsqldb/jdbc/JDBCDriver.class"), ok.get(2));
        assertEquals("", ok.get(3));
        String text = Files.readString(script.toPath());
        assertTrue(text.contains("CREATE MEMORY TABLE PUBLIC.ITEM"), text);
        assertTrue(text.contains("INSERT INTO ITEM VALUES(7,'O''Brien')"), text);

        // No registered driver accepts this URL, so DriverManager fails with "No suitable driver".
        List<String> bad = run("writeScript", "jdbc:nosuch:db", "'SA'", "''", dir.resolve("bad.script").toString());
        assertEquals(List.of("1", "failure"), bad.subList(0, 2));
        assertTrue(bad.get(3).startsWith("java.sql.SQLException: No suitable driver"), bad.get(3));
        assertTrue(!dir.resolve("bad.script").toFile().exists());
    }
}
