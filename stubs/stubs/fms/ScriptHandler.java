package stubs.fms;

import java.util.Map;

/**
 * Part of the stand-in for FileMaker Server (see {@link FileMakerServerStub}): a FileMaker script,
 * played by Java code. Register one with {@link HostedDatabase#addScript}; the stand-in runs it for
 * the Data API's script route and for the script, script.prerequest and script.presort parameters
 * of record, find, create and edit requests. What the script returns is its "Exit Script" result.
 */
@FunctionalInterface
public interface ScriptHandler {

    /**
     * @return the script result, or null for none
     * @throws ScriptError to end the script with a FileMaker error code
     */
    String run(ScriptContext context) throws ScriptError;

    /**
     * What a running script sees: its file, the layout it was called on, its parameter, and the
     * global fields of the session that called it.
     */
    record ScriptContext(HostedDatabase database, String layout, String parameter, Map<String, String> globals) {
    }

    /**
     * Ends a script with a FileMaker error code, reported as its scriptError.
     */
    class ScriptError extends Exception {
        private final int code;

        public ScriptError(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
