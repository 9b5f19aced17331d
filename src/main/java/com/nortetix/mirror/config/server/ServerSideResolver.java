/*
 * Lets the server record conflicts that need manual resolution, keyed by this configuration's id,
 * and builds the sync endpoint URL from the configured sync server address. The constructor turns
 * the configuration id into the token. That token is returned as the database id, so the conflicts
 * stored by setConflicts are filed under the configuration. Prompting the user for auto-resolve is
 * not supported here.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.config.server.http.RemoteConflictResolver;
import com.nortetix.mirror.config.server.http.TransientClientData;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Conflict;
import com.nortetix.sync.NodeConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A RemoteConflictResolver that runs on the server, using the configuration id as its database id
 * and building the sync URL from the configured sync server address.
 */
class ServerSideResolver extends RemoteConflictResolver
{
    String token;
    private final String contextName;

    public ServerSideResolver(@NotNull MirrorConfig config, String contextName, SyncServer syncServer)
    {
        super(config, syncServer);
        // Stored as a string once at construction, so the id cannot change for this resolver
        // afterwards.
        this.token = config.getId().toString();
        this.contextName = contextName;
    }

    @Override
    public TransientClientData setConflicts(NodeConfiguration whichNodes, List<Conflict> allManualConflicts)
    {
        // Passes getDatabaseId(), meaning the configuration id, so the conflicts are stored under
        // that key.
        return TransientClientData.setConflicts(whichNodes, getDatabaseId(), allManualConflicts);
    }

    @Override
    protected String getSyncUrl()
    {
        return syncUrlFor(getConfig(), this.contextName);
    }

    @Override
    protected String getDatabaseId()
    {
        return this.token;
    }

    @Override
    public boolean promptUserForAutoResolve(NodeConfiguration whichNodes, List<Conflict> conflicts) throws AbortException
    {
        throw new UnsupportedOperationException("Not Implemented");
    }

    private static String syncUrlFor(MirrorConfig config, String contextName)
    {
        // Uses https only when the hub properties are SqlProperties with SSL on; any other
        // properties type gives http.
        boolean ssl = config.getHubDatabaseProperties() instanceof SqlProperties &&
                ((SqlProperties) config.getHubDatabaseProperties()).isSsl();
        String protocol = ssl ? "https" : "http";

        // The external address wins, and the internal one is used only when it is null; at least
        // one must be non-null or startsWith fails.
        String address = config.getSyncServerExternalAddress() == null ? config.getSyncServerInternalAddress() : config.getSyncServerExternalAddress();
        boolean hasProtocol = address.startsWith("http");
        boolean hasContextName = address.endsWith(contextName);
        return (hasProtocol ? "" : protocol + "://") + address + (hasContextName ? "" : "/" + contextName) + "/v6/sync";
    }
}
