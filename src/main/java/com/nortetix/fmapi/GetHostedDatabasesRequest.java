/*
 * Lists hosted databases with an Admin API GET, turning each element of the response's databases
 * array into a Database, in array order.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetHostedDatabasesRequest extends AdminAPIRequest<List<Database>> {
    @Override
    protected ExecuteResult<List<Database>> _execute(AdminClient adminClient) throws IOException {
        String route = "/fmi/admin/api/v2/databases";

        HttpURLConnection connection = adminClient.openRequest(route, "GET", "application/json");
        return new ExecuteResult<List<Database>>(connection, this, "Get list of hosted databases"){
            @Override
            public List<Database> parse() {
                JsonNode parsedResult = GetHostedDatabasesRequest.this.getParsedJsonResult();
                // Assumes databases is an array: a missing key gives null and a
                // NullPointerException at size(), and a non-array value gives a
                // ClassCastException. The list is presized to the element count.
                ArrayNode databases = (ArrayNode) parsedResult.get("databases");
                List<Database> result = new ArrayList<>(databases.size());
                Iterator<JsonNode> it =  databases.elements();
                while(it.hasNext()){
                    JsonNode element = it.next();
                    result.add(new Database(element));
                }
                return result;
            }
        };
    }
}
