/*
 * Drives one FileMakerGoDatabaseV6 directly, without a servlet container. A background future
 * plays the sync thread, which sends a command and blocks for the answer. The test thread plays
 * the client: it fetches the queued batch with getMessageForClient and answers it with
 * notifyWaitingNode. Requests are hand-built for session s1, so sequence numbers 1, 2 and an
 * out-of-range 7 arrive in exactly the order the checks need.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.core.AppSettings;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.sync.DatabaseException;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The conversation of the sync thread with a client: sequence numbers, repeated requests, and requests out of sequence.
 */
class FileMakerDatabaseV6Test {
    static {
        // MessageToClient and BinaryTransfer keep the context name they find when first used, and the embedded web
        // apps of later tests in this JVM share those classes: it is set as the web app sets it
        AppSettings.getSharedInstance().setProperty("contextName", "MirrorSync");
    }

    /** A POST of the client to the sync servlet with the given sequence number and JSON body. */
    private static ClientRequestPayload request(String sequence, String body) throws Exception {
        // The proxy below answers only the listed servlet methods, from these bytes and
        // parameters; every other method answers null.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        Map<String, String> params = Map.of("sessionId", "s1", "sequence", sequence);
        ServletInputStream stream = new ServletInputStream() {
            public int read() { return in.read(); }
            // isFinished turns true once every byte has been read, and isReady is always true
            // because the whole body is already in memory.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(FileMakerDatabaseV6Test.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getParameterNames" -> Collections.enumeration(params.keySet());
                case "getParameter" -> params.get((String) args[0]);
                case "getHeaderNames" -> Collections.emptyEnumeration();
                case "getContentType" -> "application/json";
                case "getContentLengthLong" -> (long) bytes.length;
                case "getContentLength" -> bytes.length;
                case "getInputStream" -> stream;
                default -> null;
            });
        // The parameters name session s1, the same id the test's InitialRequest carries.
        return new ClientRequestPayload(servletRequest, System.currentTimeMillis(), "test device");
    }

    private static String sequenceOf(List<MessageToClient> messages) {
        // Reads $sequence from the first message of a batch and turns it into text, so it compares
        // with the strings passed as request sequences.
        return String.valueOf(messages.get(0).values.get("$sequence"));
    }

    @Test
    void aRepeatedRequestGetsTheLastAnswerAgainAndOneOutOfSequenceEndsTheSync() throws Exception {
        FileMakerGoDatabaseV6 db = new FileMakerGoDatabaseV6(new FileMakerGoPropertiesV6());
        InitialRequest initialRequest = new InitialRequest();
        initialRequest.sessionId = "s1";
        initialRequest.version = "6.2";
        db.setInitialRequest(initialRequest, null, null, System.currentTimeMillis(), -1L);

        // ask blocks until the client answers, so it runs on another thread while this thread acts
        // as the client; the batch it queues carries sequence 1.
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> ask(db, "tableCatalog"));
        List<MessageToClient> batch1 = db.getMessageForClient(10, TimeUnit.SECONDS, null, null, false, null);
        assertEquals("tableCatalog", batch1.get(0).getCommand());
        assertEquals("1", sequenceOf(batch1));
        // Answering with sequence 1 releases the waiting future, which returns the JSON body
        // unchanged.
        db.notifyWaitingNode(request("1", "{\"Contacts\":{}}"));
        assertEquals("{\"Contacts\":{}}", first.get(10, TimeUnit.SECONDS));

        CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> ask(db, "tableCounts"));
        List<MessageToClient> batch2 = db.getMessageForClient(10, TimeUnit.SECONDS, null, "1", true, null);
        assertEquals("2", sequenceOf(batch2));

        // The answer to the client's request #1 was lost, so it asks again: it gets batch 2 again
        UnexpectedPOSTException repeat = assertThrows(UnexpectedPOSTException.class, () -> db.notifyWaitingNode(request("1", "{\"Contacts\":{}}")));
        assertSame(batch2, repeat.getPendingReply());
        assertSame(batch2, db.getMessageForClient(10, TimeUnit.SECONDS, null, "1", false, repeat.getPendingReply()));

        // A request out of sequence is refused, and ends the sync with an error for the client
        UnexpectedPOSTException outOfSequence = assertThrows(UnexpectedPOSTException.class, () -> db.notifyWaitingNode(request("7", "{}")));
        assertNull(outOfSequence.getPendingReply());
        List<MessageToClient> refusal = db.getMessageForClient(10, TimeUnit.SECONDS, null, "7", true, null);
        assertEquals("error", refusal.get(0).getCommand());
        assertTrue(String.valueOf(refusal.get(0).values.get("$errorMessage")).contains("Expected request #2"));
        assertTrue(refusal.get(0).isFinalMessage());
        // join wraps the RuntimeException that ask throws, and that exception wraps the
        // DatabaseException, hence the two getCause steps.
        CompletionException failure = assertThrows(CompletionException.class, second::join);
        assertTrue(failure.getCause().getCause() instanceof DatabaseException);
    }

    private static String ask(FileMakerDatabaseV6 db, String command) {
        // The command is built for session s1 and version 6.2, as the initial request declared;
        // the response is closed once its stream has been read into a string.
        try (ClientResponseV6 response = db.readStreamFromClient(List.of(new MessageToClient(command, "s1", null, null, 6.2f)), 10, null, null, null)) {
            return IOUtils.inputStreamAsString(response.getStream(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
