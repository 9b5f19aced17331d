/*
 * Exports an HSQL database to a script file for a calling process. Only the writeScript mode does
 * anything: main reads the JDBC URL, the quoted login and password and the target path from its
 * arguments. It runs the database's SCRIPT and SHUTDOWN commands into a temporary file, then moves
 * that file to the target. It prints three lines: the result code, the driver class location and
 * the error text. A failure also ends the process with exit status 1.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Main class of the HSQL converter executable: writes an HSQL database's script to a file and
 *  prints the outcome, the JDBC driver's location and any error detail to standard output. */
public class HsqlConverter {

    public static void main (String[] commandLine) {

        int i = 0;

        // Any other mode leaves main without output; too few arguments throw before anything is
        // printed.
        String mode = commandLine[i];
        if ("writeScript".equals(mode)) {
            String url = commandLine[++i];
            // The login and password arrive wrapped in one quote character each
            String login = commandLine[++i];
            // Dropping the first and last character means a value shorter than two characters
            // throws here, outside the try, so nothing is printed.
            login = login.substring(1, login.length() - 1);
            String password = commandLine[++i];
            password = password.substring(1, password.length() - 1);
            File targetFile = new File(commandLine[++i]);
            String resultCode = "failure";
            String details = "";
            // Stays as this marker if the driver class cannot be loaded.
            String jdbcDriverLocation = "<Not loaded>";
            try {
                Class<?> hsqldbDriverClass = Class.forName("org.hsqldb.jdbc.JDBCDriver");
                URL jdbcLocationResource = hsqldbDriverClass.getResource("/org/hsqldb/jdbc/JDBCDriver.class");
                jdbcDriverLocation = jdbcLocationResource.toString();
                Connection c = DriverManager.getConnection(url, login, password);
                Statement statement = c.createStatement();
                try {
                    File tempFile = File.createTempFile("HXSQL_", ".script");
                    // createTempFile has already made an empty file; removing it leaves only the
                    // unique path for SCRIPT to write to.
                    if (tempFile.exists() && !tempFile.delete()) { throw new IllegalStateException("Could not delete existing temp file at " + tempFile); }
                    // Doubling single quotes keeps a quote in the path from ending the SQL string
                    // literal.
                    statement.execute("SCRIPT '" + tempFile.getAbsolutePath().replace("'", "''") + "'");
                    statement.execute("SHUTDOWN");
                    // Set before the move, but a failing move still reaches the catch, which
                    // resets it to failure.
                    resultCode = "success";
                    IOUtils.moveFile(tempFile, targetFile, true);
                } finally {
                    statement.close();
                    c.close();
                }
            } catch (Throwable t) {
                resultCode = "failure";
                details = t.toString();
                t.printStackTrace();
            } finally {
                String result = resultCode + "\n" + jdbcDriverLocation + "\n" + details;
                try {
                    System.out.write(result.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    System.out.println(result);
                }
                if ("failure".equals(resultCode)) { System.exit(1); }
            }
        }

    }

}
