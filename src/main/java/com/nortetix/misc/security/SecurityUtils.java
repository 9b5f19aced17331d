/*
 * Issues random one-time keys and redeems each at most once. Keys not yet redeemed are kept in a
 * static, concurrent set shared by all callers.
 */
package com.nortetix.misc.security;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One-time keys: the server hands out a key with {@link #newKey()} to a party it trusts, which later proves itself
 * with it; {@link #consumeKey(String)} accepts each key once.
 */
public final class SecurityUtils {

    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> openKeys = ConcurrentHashMap.newKeySet();

    private SecurityUtils() { }

    /** A new random key (32 hex digits) that {@link #consumeKey(String)} will accept once. */
    @NotNull
    public static String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // 16 random bytes give 32 lowercase hex digits. consumeKey compares exactly, so an
        // upper-case copy of a key is refused.
        String key = HexFormat.of().formatHex(bytes);
        openKeys.add(key);
        return key;
    }

    /**
     * True if {@code key} was handed out by {@link #newKey()} and not used yet; it cannot be used again.
     */
    public static boolean consumeKey(@Nullable String key) {
        // Set.remove returns true only for the caller that removed the key, so of two concurrent
        // calls with the same key at most one succeeds.
        return key != null && openKeys.remove(key);
    }
}
