/*
 * Represents a FileMaker Pro or Go client on the V6 protocol. Table names and details come from
 * the schema the client uploaded, or else from a short-lived connection to the configured server.
 * Before connecting, a spoke fills in the hub's credentials. It takes them from the client's
 * password token, or asks the client and caches the answer for later calls. The completion message
 * gets a one-time key that the client uses for external logging.
 */
package com.nortetix.mirror.config.server.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.data.Credentials;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.ServerInfo;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.misc.security.SecurityUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.OperationsSummary;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileMakerGoDatabaseV6 extends FileMakerDatabaseV6
{
    /**
     * These hold the username and password the client entered. authenticate prompts only while the
     * password is null, so later calls reuse the first answer.
     */
    private String userSuppliedUsername;
    private String userSuppliedPassword;

    public FileMakerGoDatabaseV6(@NotNull final FileMakerGoPropertiesV6 properties)
    {
        super(properties);
    }

    @Override
    public boolean isTimeZoneAware()
    {
        return true;
    }

    @Override
    public void resetSyncData(final MirrorConfig whichConfig, final boolean hub)
    {
        // noop
    }

    @Override
    public Collection<TableInfo> getTableDetails(final Collection<String> whichTables) throws DatabaseException, NoSuchTableException
    {
        // for FMP clients that DIDN'T upload schemas
        if (tableData == null)
        {
            // The temporary database is built from the server properties and closed by
            // try-with-resources after the result is returned.
            try (MirrorSyncDatabase database = DatabaseFactory.createConnectedDatabase(this.getProperties().getServerProperties(), true))
            {
                return database.getTableDetails(whichTables);
            }
        }
        return super.getTableDetails(whichTables);
    }

    @NotNull
    @Override
    public Collection<String> getTableNames() throws DatabaseException
    {
        // for FMP clients that DIDN'T upload schemas
        if (tableData == null)
        {
            try (MirrorSyncDatabase database = DatabaseFactory.createConnectedDatabase(this.getProperties().getServerProperties(), true))
            {
                return database.getTableNames();
            }
        }
        return super.getTableNames();
    }

    @Override
    public String toString()
    {
        return "FileMaker Go " + super.toString();
    }

    /**
     * A one-time key for the client's log: its script passes it to the MirrorSyncLauncher, which sends its log with it
     * to /externalLogging.
     */
    @Override
    protected void addCompletionValues(MessageToClient message) {
        message.set("$externalLoggingKey", SecurityUtils.newKey(), false, false);
    }

    @Override
    public void establishConnection(final ServerInfo serverInfo) throws DatabaseException
    {
        // Delegates to a new database built from the same properties, and does not connect this
        // instance.
        DatabaseFactory.createDatabase(getProperties(), true).establishConnection(serverInfo);
    }

    @Override
    protected void establishConnection(final MirrorConfig mainConfig, final boolean hub, @Nullable final MirrorSyncDatabase hubDatabase, @NotNull final UserInfo userInfo, final OperationsSummary operationsSummary, final boolean forSync) throws DatabaseException
    {
        // The InitialRequest exists only after the client has started the sync, so without it
        // there is nothing to connect to.
        if (getInitialRequest() == null)
        {
            throw new DatabaseException("Synchronization with FileMaker client must be initiated from the client device.");
        }

        // fetch Hub credentials, using any credentials already supplied by the client
        try
        {
            // Credentials are filled in only on the spoke side, only when the config does not
            // reuse hub credentials, and only when the hub's properties are SqlProperties.
            if (!hub && !mainConfig.isUseHubCredentials() && hubDatabase != null && hubDatabase.getProperties() instanceof SqlProperties)
            {
                Credentials credentials;
                if (StringUtils.isEmpty(getInitialRequest().passwordToken))
                {
                    // The username prompt is skipped only for a FileMaker Server hub that is not
                    // FileMaker Cloud; every other hub type asks for one.
                    boolean skipUsername = hubDatabase instanceof FileMakerServerDatabaseV6 && !((FileMakerServerDatabaseV6)hubDatabase).isFileMakerCloud();
                    credentials = authenticate(!skipUsername);
                }
                else
                {
                    // A non-empty token from the client is exchanged for stored credentials
                    // instead of prompting.
                    credentials = SyncServer.getInstance().getCredentialsForToken(mainConfig, getInitialRequest().passwordToken);
                }

                if (credentials != null)
                {
                    // The username is overwritten only when non-empty, but the password is set
                    // whenever credentials were returned, even if it is null.
                    if (!StringUtils.isEmpty(credentials.username()))
                    {
                        ((SqlProperties) hubDatabase.getProperties()).setUsername(credentials.username());
                    }
                    ((SqlProperties) hubDatabase.getProperties()).setPassword(credentials.password());
                }
            }
        }
        catch (IOException e)
        {
            // IOException is wrapped so that callers deal only with DatabaseException.
            throw new DatabaseException(e);
        }

        // The superclass runs after the hub properties are updated, so it sees the new
        // credentials.
        super.establishConnection(mainConfig, hub, hubDatabase, userInfo, operationsSummary, forSync);
    }

    @NotNull
    @SuppressWarnings("RedundantCast")
    @Override
    public Credentials authenticate(final boolean promptForUsername) throws DatabaseException
    {
        if (this.userSuppliedPassword == null)
        {
            // Sends an "authenticate" message in the client's session; a "$username" value of 1
            // also asks the client for a username.
            MessageToClient messageToClient = new MessageToClient("authenticate", getInitialRequest().sessionId, null, null, getClientVersionNumeric());
            if (promptForUsername)
            {
                messageToClient.set("$username", 1, false, false);
            }

            // The client's JSON reply is read through a reader that closes before the response
            // object does.
            try (ClientResponseV6 clientResponseV6 = readStreamFromClient(Collections.singletonList(messageToClient), 300, null, null, null);
                 final Reader reader = clientResponseV6.getReader())
            {
                JsonNode node = new ObjectMapper().readTree(reader);
                // The username is optional and becomes null when absent, while the password is
                // read as required.
                this.userSuppliedUsername = Optional.ofNullable(node.get("username")).map(JsonNode::textValue).orElse(null);
                this.userSuppliedPassword = node.get("password").textValue();
            }
            catch (IOException e)
            {
                throw new DatabaseException(e);
            }
        }
        // Returns the cached values whether or not this call prompted the client.
        return new Credentials(userSuppliedUsername, userSuppliedPassword);
    }
}
