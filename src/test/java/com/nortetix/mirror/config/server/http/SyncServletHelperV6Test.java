/*
 * Checks the session registry of SyncServletHelperV6 against a one-second timeout. Models are
 * stored with putModel and looked up with getModel under the same id. After the timeout an idle
 * model is reported with SessionExpiredException, while a closed model is still returned. An id
 * that was never stored gets MissingSessionException instead.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.core.AppSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A session that sees no request expires; a request for it is told so, unlike one for a session that never was.
 */
class SyncServletHelperV6Test {

    @BeforeAll
    static void shortSessions() {
        // The timeout is kept in the shared AppSettings, so it applies to every test in this JVM
        // until usualSessions clears it again after the class.
        AppSettings.getSharedInstance().setProperty("clientSessionTimeoutSeconds", "1");
    }

    @AfterAll
    static void usualSessions() {
        // Setting null removes the one-second override, so later tests see the usual timeout.
        AppSettings.getSharedInstance().setProperty("clientSessionTimeoutSeconds", null);
    }

    @Test
    void anIdleSessionExpiresAndAClosedOneStaysReachableForItsLastAnswer() throws Exception {
        SyncServletModelV6 idle = new SyncServletModelV6(null, "idle", System.currentTimeMillis());
        // The model is stored under the same id it was constructed with, and the first lookup
        // returns that very instance.
        SyncServletHelperV6.putModel("idle", idle);
        assertSame(idle, SyncServletHelperV6.getModel("idle"));

        SyncServletModelV6 finished = new SyncServletModelV6(null, "finished", System.currentTimeMillis());
        SyncServletHelperV6.putModel("finished", finished);
        // Closing happens before the wait, so at 40 the closed model is still returned after the
        // timeout has passed for both models.
        finished.close();

        // 1500 ms passes the one-second timeout with half a second to spare, so the idle model has
        // surely expired when it is next looked up.
        Thread.sleep(1500);
        assertThrows(SessionExpiredException.class, () -> SyncServletHelperV6.getModel("idle"));
        assertSame(finished, SyncServletHelperV6.getModel("finished"));
        assertThrows(MissingSessionException.class, () -> SyncServletHelperV6.getModel("never"));
    }
}
