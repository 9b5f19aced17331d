/*
 * Keeps the v6 sessions findable by id and ends the idle ones; all state is static and shared by
 * the request threads. putModel registers a session along with the time of its last request.
 * getModel runs on each client request: it first sweeps out idle sessions, then looks among the
 * open sessions, then the recently closed ones, and finally tells an expired id from an unknown
 * one. The removal listener of modelsBySessionId links the three maps. Any removal drops the
 * session's request time, and an explicit removal that is not an expiry moves the model into
 * closedModels.
 */
package com.nortetix.mirror.config.server.http;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.nortetix.core.AppSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The sessions of the v6 client protocol, by session id. A session whose client sent no request for
 * {@code clientSessionTimeoutSeconds} (600 by default) expires, and its sync is canceled; a session that was closed
 * stays reachable for a while, so that a client that lost the last answer can still get it.
 */
public final class SyncServletHelperV6 {
    private static final Logger log = Logger.getLogger(SyncServletHelperV6.class.getName());

    /** When the client of each open session made its last request. */
    private static final Map<String, Long> lastRequestTimes = new ConcurrentHashMap<>();

    /** Ids of sessions that expired, so that a late request is told so. */
    private static final Cache<String, Long> expiredSessionIds = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).maximumSize(10_000).build();

    /** Sessions that were closed, for the requests that come after their final answer. */
    private static final Cache<String, SyncServletModelV6> closedModels = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

    /**
     * Has no size or time limit of its own, so an entry stays until it is invalidated or replaced;
     * the listener runs on every removal.
     */
    static final Cache<String, SyncServletModelV6> modelsBySessionId = CacheBuilder.newBuilder()
        .removalListener((RemovalListener<String, SyncServletModelV6>) notification -> {
            String sessionId = notification.getKey();
            // Guards against a notification without a key or value; there is then nothing to
            // record.
            if (sessionId == null || notification.getValue() == null) {
                return;
            }
            lastRequestTimes.remove(sessionId);
            // expireIdleSessions records the id as expired before it invalidates. An expired
            // session is therefore never kept as closed, and its late requests get the expiry
            // error instead of the last answer.
            if (notification.getCause() == RemovalCause.EXPLICIT && expiredSessionIds.getIfPresent(sessionId) == null) {
                closedModels.put(sessionId, notification.getValue());
            }
        })
        .build();

    private SyncServletHelperV6() {
    }

    public static void putModel(String sessionId, SyncServletModelV6 model) {
        // The time is recorded before the session becomes visible, so the session is tracked for
        // idleness from the moment it can be found.
        lastRequestTimes.put(sessionId, System.currentTimeMillis());
        modelsBySessionId.put(sessionId, model);
    }

    /**
     * Notes a request of the client of a session.
     */
    static void noteRequest(String sessionId, long time) {
        // computeIfPresent ignores ids that are no longer tracked. max keeps an older time that
        // arrives late from moving the last request back; for example, a last time of 5000 and a
        // time of 4000 keeps 5000.
        lastRequestTimes.computeIfPresent(sessionId, (id, last) -> Math.max(last, time));
    }

    /**
     * @return the session, or the closed session that still holds the last answer for its client
     * @throws SessionExpiredException if the session expired
     * @throws MissingSessionException if there is no such session
     */
    static SyncServletModelV6 getModel(String sessionId) throws MissingSessionException, SessionExpiredException {
        // The sweep runs only on lookups, so idle sessions end only when some client makes a
        // request; a session's own late request can be what expires it.
        expireIdleSessions();
        SyncServletModelV6 model = modelsBySessionId.getIfPresent(sessionId);
        if (model != null) {
            // Only requests to an open session count as activity; answers served from closedModels
            // do not keep anything alive.
            noteRequest(sessionId, System.currentTimeMillis());
            return model;
        }
        model = closedModels.getIfPresent(sessionId);
        if (model != null) {
            return model;
        }
        // An expired id is remembered for one day and at most 10,000 ids; after that it reads as
        // missing and gets the other message.
        if (expiredSessionIds.getIfPresent(sessionId) != null) {
            throw new SessionExpiredException("The sync session " + sessionId + " expired because the device did not contact the server for "
                + sessionTimeoutSeconds() + " seconds. Please sync again.");
        }
        throw new MissingSessionException("There is no sync session " + sessionId + " on this server. It may have been ended by a restart of the server. Please sync again.");
    }

    private static long sessionTimeoutSeconds() {
        return Long.parseLong(AppSettings.getSharedInstance().getProperty("clientSessionTimeoutSeconds", "600"));
    }

    /**
     * Ends the sessions whose client sent no request for the session timeout, and cancels their syncs.
     */
    private static void expireIdleSessions() {
        // Read once per sweep. With the default of 600 this is 600,000 ms, so a session last heard
        // from 600,001 ms ago expires.
        long timeoutMillis = TimeUnit.SECONDS.toMillis(sessionTimeoutSeconds());
        long now = System.currentTimeMillis();
        // Iterating a ConcurrentHashMap tolerates the removals made during the loop, including
        // those the listener makes on invalidate.
        for (Map.Entry<String, Long> entry : lastRequestTimes.entrySet()) {
            if (now - entry.getValue() <= timeoutMillis) {
                continue;
            }
            String sessionId = entry.getKey();
            SyncServletModelV6 model = modelsBySessionId.getIfPresent(sessionId);
            // The time is dropped even when the model is already gone, which clears entries whose
            // session was removed some other way.
            lastRequestTimes.remove(sessionId);
            if (model == null) {
                continue;
            }
            // This must come before invalidate, because the listener reads expiredSessionIds to
            // keep the model out of closedModels.
            expiredSessionIds.put(sessionId, now);
            modelsBySessionId.invalidate(sessionId);
            String message = "The session " + sessionId + " of " + model.getDeviceName() + " expired, because the device sent no request for "
                + sessionTimeoutSeconds() + " seconds";
            log.warning(message);
            // Cancelling comes after the invalidation, so new requests already find the session
            // expired while the sync unwinds.
            model.cancel(FileMakerDatabaseV6.CancelReason.sessionExpired, new SessionExpiredException(message));
        }
    }
}
