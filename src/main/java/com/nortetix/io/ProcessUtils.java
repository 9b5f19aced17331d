package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public final class ProcessUtils {

    private static final Logger log = Logger.getLogger(ProcessUtils.class.getName());

    private ProcessUtils() { }

    /** The java executable of the running JVM. */
    public static String getJavaPath() {
        String executable = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "java.exe" : "java";
        return new File(new File(System.getProperty("java.home"), "bin"), executable).getAbsolutePath();
    }

    /**
     * Runs a command and waits for it; standard error is merged into the output.
     *
     * @param environment entries "NAME=value" added to the inherited environment, or null
     * @param workingDir  null for the current directory
     * @return the command's output
     * @throws IOException if the command cannot be started or ends with a non-zero exit code (the output is in the
     *                     message)
     */
    public static String doShellCommand(String[] command, @Nullable String[] environment, @Nullable File workingDir)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        if (environment != null) {
            for (String entry : environment) {
                int eq = entry.indexOf('=');
                builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        // Only the program is logged; arguments may hold credentials.
        log.fine("Running " + command[0]);
        Process process = builder.start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        int exitCode = process.waitFor();
        String result = output.toString(Charset.defaultCharset());
        if (exitCode != 0) {
            throw new IOException("Command " + command[0] + " ended with exit code " + exitCode + ": " + result);
        }
        return result;
    }
}
