/*
 * Lists the databases hosted on the server through the Admin API. Each entry of the returned
 * databases array is wrapped in a Database object.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListDatabasesRequest extends AdminAPIRequest<Collection<Database>> {
    @Override
    protected ExecuteResult<Collection<Database>> _execute(AdminClient adminClient) throws IOException {
        // This defaultSend overload takes no request body.
        return defaultSend(adminClient, "GET", "/fmi/admin/api/v2/databases", "Get list of databases", (json) -> {
            // The cast requires databases to be a JSON array.
            ArrayNode databases = (ArrayNode) json.get("databases");
            // The list is sized to the array, and the loop keeps the server's order.
            List<Database> result = new ArrayList<>(databases.size());

            for(int n = 0; n < databases.size(); ++n) {
                result.add(new Database(databases.get(n)));
            }

            return result;
        });
    }
}
