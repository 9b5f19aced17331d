/*
 * Sends one POST to the Admin API's standby/add route with a JSON body naming the primary server,
 * its admin console credentials and the certificate-verification choice. The outcome is wrapped in
 * an EmptyExecuteResult that carries a success message. Nothing is parsed from the response body.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AddStandbyServerRequest extends AdminAPIRequest<Void> {
    private final String primaryHostname;
    private final String primaryAdminConsoleUsername;
    private final String primaryAdminConsolePassword;
    private final boolean disableCertVerify;

    public AddStandbyServerRequest(String primaryHostname, String primaryAdminConsoleUsername, String primaryAdminConsolePassword, boolean disableCertVerify) {
        this.primaryHostname = primaryHostname;
        this.primaryAdminConsoleUsername = primaryAdminConsoleUsername;
        this.primaryAdminConsolePassword = primaryAdminConsolePassword;
        this.disableCertVerify = disableCertVerify;
    }

    @Override
    protected ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
        // The JSON keys must match the Admin API's field names. disableCertVerify is sent as a
        // JSON boolean, not a string.
        ObjectNode json = objectMapper.createObjectNode();
        json.put("primaryHostname", primaryHostname);
        json.put("primaryAdminConsoleUsername", primaryAdminConsoleUsername);
        json.put("primaryAdminConsolePassword", primaryAdminConsolePassword);
        json.put("disableCertVerify", disableCertVerify);
        String route = "/fmi/admin/api/v2/standby/add";
        HttpURLConnection connection = adminClient.openRequest(route, "POST", "application/json");
        // Runs before the body is written, because an HttpURLConnection's settings can't be
        // changed once its output stream is in use.
        prepareConnection(connection);
        DataAPIUtils.write(json.toString(), connection);
        // Reading the status code makes the connection send the request and wait for the response
        // before the result object is built. The returned value is not used here.
        connection.getResponseCode();
        return new EmptyExecuteResult(connection, this, "Added standby server with primary hostname " + primaryHostname);
    }
}
