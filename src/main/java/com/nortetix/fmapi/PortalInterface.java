/*
 * Collects portal names, per-portal offsets and per-portal limits for a request and writes them
 * into either a URL query string or a JSON body. Implementers supply the three mutable collections
 * through the getters. includePortal, offsetPortal and limitPortal validate their input, store it,
 * and return this cast to the caller's request type for chaining. preparePortalRequest writes
 * output only when exactly one of its arguments is non-null, and throws when both are null.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface PortalInterface {
    /**
     * Example: with an empty builder, the entry ("orders", 5) and OFFSET, the builder becomes
     * ?_offset.orders=5; any later entry is joined with '&'.
     */
    default void append(StringBuilder queryBuilder, Map.Entry<String, Integer> entry, Operation operation) {
        if (queryBuilder.isEmpty()) {
            queryBuilder.append('?');
        } else {
            queryBuilder.append('&');
        }
        queryBuilder.append("_" + operation.get() + "." + entry.getKey());
        queryBuilder.append('=');
        queryBuilder.append(entry.getValue());
    }

    public enum Operation {
        OFFSET {
            public String get() {
                return "offset";
            }
        },
        LIMIT {
            public String get() {
                return "limit";
            }
        };

        abstract String get();
    }

    List<String> getPortalList();

    Map<String, Integer> getOffsetMap();

    Map<String, Integer> getLimitMap();

    default <E extends ScriptableRequest> E includePortal(@NotNull String portalName) {
        // An empty name throws IllegalArgumentException; a null name throws NullPointerException
        // at isEmpty.
        if (portalName.isEmpty()) {
            throw new IllegalArgumentException("A portal was added but no name was specified.");
        }
        getPortalList().add(portalName);
        return (E) this;
    }

    default <E extends ScriptableRequest> E offsetPortal(@NotNull String portalName, int offset) {
        // Offsets and limits must be at least 1; a repeated portal name replaces its earlier value
        // through Map.put.
        if (offset <= 0) {
            throw new IllegalArgumentException("The portal offset cannot be less than 1");
        }
        if (portalName.isEmpty()) {
            throw new IllegalArgumentException("A portal was added but no name was specified.");
        }
        getOffsetMap().put(portalName, offset);
        return (E) this;
    }

    default <E extends ScriptableRequest> E limitPortal(@NotNull String portalName, int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("The portal limit cannot be less than 1");
        }
        if (portalName.isEmpty()) {
            throw new IllegalArgumentException("A portal was added but no name was specified.");
        }
        getLimitMap().put(portalName, limit);
        return (E) this;
    }

    default void preparePortalRequest(StringBuilder queryBuilder, ObjectNode objectNode) {
        if (objectNode == null && queryBuilder == null) {
            throw new IllegalArgumentException("Preparing the request failed because there is no url query or json body.");
        }
        // In query form, portals become portal=["a","b"] with each name quoted but not
        // URL-encoded, followed by _offset.name=n and _limit.name=n pairs. Example: portals a and
        // b with a limit of 3 for b, on an empty builder, gives ?portal=["a","b"]&_limit.b=3.
        if (objectNode == null) {
            if (!getPortalList().isEmpty()) {
                if (queryBuilder.isEmpty()) {
                    queryBuilder.append('?');
                } else {
                    queryBuilder.append('&');
                }
                queryBuilder.append("portal=[");
                ListIterator<String> portals = getPortalList().listIterator();
                while (portals.hasNext()) {
                    queryBuilder.append("\"" + portals.next() + "\"");
                    if (portals.hasNext()) queryBuilder.append(",");
                }
                queryBuilder.append("]");
            }
            for (Map.Entry<String, Integer> entry : getOffsetMap().entrySet()) {
                append(queryBuilder, entry, Operation.OFFSET);
            }
            for (Map.Entry<String, Integer> entry : getLimitMap().entrySet()) {
                append(queryBuilder, entry, Operation.LIMIT);
            }
        } else if (queryBuilder == null) {
            // In JSON form, putArray always adds a portal array, left empty if no portals were
            // included. Offsets and limits become keys such as offset.name and limit.name, without
            // the leading underscore used in the query form.
            ArrayNode portalArray = objectNode.putArray("portal");
            for (String portal : getPortalList()) {
                portalArray.add(portal);
            }
            for (Map.Entry<String, Integer> entry : getOffsetMap().entrySet()) {
                objectNode.put(Operation.OFFSET.get() + "." + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Integer> entry : getLimitMap().entrySet()) {
                objectNode.put(Operation.LIMIT.get() + "." + entry.getKey(), entry.getValue());
            }
        }
    }
}
