package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.HttpIOException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a script on a layout. It tries the GET script route first and re-sends as a POST find, with
 * the script as a pre-request script, when the encoded parameter is over 2048 characters, the
 * server rejects the route with UnsupportedFileMakerVersionException, or it answers 414.
 */
public class ExecuteScriptRequest extends ScriptableRequest<ExecuteScriptRequest, ScriptResult> {

    private final static Logger log = Logger.getLogger(ExecuteScriptRequest.class.getName());

    private final ScriptCall scriptCall;

    //URL-encoded script parameter query string, or null if the script call has no parameter
    private final String encodedParam;

    public ExecuteScriptRequest(String layout, ScriptCall scriptCall) {
        super(layout);
        this.scriptCall = scriptCall;
        // A null or empty parameter leaves encodedParam null, so no query string is appended and
        // the GET route is always tried.
        if(StringUtils.isEmpty(scriptCall.getParam())){
            this.encodedParam = null;
        } else{
            // The stored value includes the "?script.param=" prefix and is already encoded, so the
            // 2048 check measures the full query string as sent, not the raw parameter.
            this.encodedParam = IOUtils.urlEncoded("?script.param=%s", scriptCall.getParam());
        }
    }

    @Override
    public ExecuteResult<ScriptResult> execute(@NotNull DataClient client) throws IOException {
        //If the parameter string is too long (> 2048 characters), switch to a FindRequest
        if(encodedParam == null || encodedParam.length() <= 2048) {
            //We will try to do an ExecuteScriptRequest
            try {
                return super.execute(client);
            } catch (UnsupportedFileMakerVersionException | HttpIOException e){
                // UnsupportedFileMakerVersionException needs no code check and always falls
                // through to the find.
                if(e instanceof HttpIOException){
                    //Only a 414 (URI too long) falls through to the FindRequest; other HTTP errors are rethrown
                    if(((HttpIOException) e).getResponseCode() != 414){
                        throw e;
                    }
                    log.config("FileMaker Server 17 does not support the ExecuteScript action, and FileMaker Server 18 does not support ExecuteScript with large script params; will re-send as a Find request");
                }
            }
        } else{
            log.config("This execute script request has a parameter length of " + encodedParam.length() + "; this is too long for a GET. Switching to a POST FindRequest.");
        }

        //Otherwise, run the script as a pre-request script of a POST FindRequest
        FindRequest findRequest = new FindRequest(getLayout()) {
            @Override
            protected void checkCode(HttpURLConnection url, @Nullable String messageString, int httpResponseCode, int filemakerCode, JsonNode jsonNode, HttpIOException processedException, DataClient apiClient) throws DataAPIException {
                //We are not going to use the returned data anyway, so we can ignore the code if it's 400/No records
                //200 is the normal code
                if(filemakerCode != 200 && filemakerCode != 400){
                    super.checkCode(url, messageString, httpResponseCode, filemakerCode, jsonNode, processedException, apiClient);
                }
            }
        }               //We need to set the limit to 1 ...
        .limit(1)
        //... and the offset to a really high number - higher than the number of records in the found set.
        //That way, no records will be returned.
        //Dealing with the fringe case when the user's find returns no records, we want this list to be still empty.
        //If we set this to "1" initially, in that fringe case, 1 record would be returned instead of 0. That's why it's "Integer.MAX_VALUE".
                .offset(Integer.MAX_VALUE).preRequest(scriptCall);
        // The find's connection is wrapped, and its GetRecordsResult is returned as the
        // ScriptResult, so the script output is read from the find response.
        return new ExecuteResult<ScriptResult>(findRequest.execute(client).getConnection(), this, "Execute script (via Find)") {
            @Override
            public ScriptResult parse() {
                return new GetRecordsResult(findRequest.getParsedJsonResult(), getConnection().getContentLength());
            }
        };
    }

    @Override
    public ExecuteResult<ScriptResult> _execute(@NotNull DataClient dataClient) throws IOException, DataAPIException {
        ObjectNode body = dataClient.getObjectMapper().createObjectNode();
        prepareRequest(null, body);

        // This fails before any connection is opened if no database name is set.
        String dbName = dataClient.getDatabaseName().orElseThrow(() -> new RuntimeException("Database name must be set for an ExecuteScriptRequest"));
        // Each path segment is encoded here. The parameter is appended afterwards because it was
        // encoded in the constructor.
        String route = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/layouts/%s/script/%s", dbName, getLayout(), this.scriptCall.getScriptName());
        if(!StringUtils.isEmpty(this.encodedParam)){
            route += encodedParam;
        }
        HttpURLConnection connection = dataClient.openRequest(route, "GET", "application/json");
        prepareConnection(connection);

        return new ExecuteResult<ScriptResult>(connection, this, "Execute script") {
            @Override
            public ScriptResult parse() {
                return new ScriptResult(ExecuteScriptRequest.this.getParsedJsonResult());
            }
        };
    }
}
