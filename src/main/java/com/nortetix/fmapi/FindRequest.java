/*
 * Builds and sends a FileMaker Data API find as a POST to the layout's _find route, returning the
 * matching records as a GetRecordsResult. The chained and/or/sort/offset/limit and portal calls
 * only fill fields. _execute then turns the query groups, sort orders, offset and limit into a
 * JSON body, lets prepareRequest add portal and inherited settings, and writes the body.
 * ExecuteScriptRequest uses the package-private constructor with no query groups, limit 1 and
 * offset Integer.MAX_VALUE so its pre-request script runs without returning records.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FindRequest extends ScriptableRequest<FindRequest, GetRecordsResult> implements PortalInterface {

    /**
     * Groups of query terms. Terms within a group are combined with "and", and the groups are combined with "or".
     * So, [ [A], [B, C], [D] ] means, "A or (B and C) or D".
     */
    private final LinkedList<LinkedList<QueryTerm>> queryTerms = new LinkedList<>();

    private final LinkedList<SortOrder> sortOrders = new LinkedList<>();

    /**
     * Null until offset() is called; while null, the key is left out of the request body.
     */
    private Integer offset = null;

    private Integer limit = null;

    /**
     * Portal names, with per-portal offsets and limits, are exposed to PortalInterface through the
     * getters below.
     */
    List<String> portalList = new LinkedList<>();


    Map<String, Integer> offsetMap = new HashMap<>();

    Map<String, Integer> limitMap = new HashMap<>();

    @Override
    public List<String> getPortalList() {
        return portalList;
    }

    @Override
    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    @Override
    public Map<String, Integer> getLimitMap() {
        return limitMap;
    }

    /**
     * The given terms form the first "and" group; with no arguments that group is empty and later
     * serializes as an empty {} statement.
     */
    public FindRequest(String layout, QueryTerm... queryTerm) {
        super(layout);
        LinkedList<QueryTerm> firstGroup = new LinkedList<>(Arrays.asList(queryTerm));
        queryTerms.add(firstGroup);
    }

    /**
     * Because no group exists yet, and() would throw NoSuchElementException from getLast until
     * or() opens one.
     */
    FindRequest(String layout) {
        super(layout);
        //With this constructor, queryTerms starts out empty (no first group is added).
    }

    /**
     * Adds to the most recent group, e.g. new FindRequest(l, A).and(B).or(C) yields [[A, B], [C]],
     * meaning (A and B) or C.
     */
    public FindRequest and(QueryTerm queryTerm) {
        this.queryTerms.getLast().add(queryTerm);
        return this;
    }

    public FindRequest or(QueryTerm queryTerm) {
        this.queryTerms.add(new LinkedList<>());
        return and(queryTerm);
    }

    public FindRequest sort(SortOrder sortOrder) {
        this.sortOrders.add(sortOrder);
        return this;
    }

    public FindRequest offset(Integer amount) {
        // Zero and negatives are rejected, so a stored offset is at least 1; a null argument
        // throws NullPointerException on unboxing.
        if(amount.intValue() <= 0) {
            throw new IllegalArgumentException("Offset for find request must be an integer greater than 0.");
        }
        this.offset = amount;
        return this;
    }

    public FindRequest limit(Integer amount) {
        if(amount.intValue() <= 0) {
            throw new IllegalArgumentException("The limit amount for find requests must be an integer greater than 0.");
        }
        this.limit = amount;
        return this;
    }

    @Override
    public FindRequest includePortal(@NotNull String portalName) {
        PortalInterface.super.includePortal(portalName);
        return this;
    }

    @Override
    public FindRequest offsetPortal(@NotNull String portalName, int offset) {
        PortalInterface.super.offsetPortal(portalName, offset);
        return this;
    }

    @Override
    public FindRequest limitPortal(@NotNull String portalName, int limit) {
        PortalInterface.super.limitPortal(portalName, limit);
        return this;
    }

    /**
     * Portal settings are written first, then the inherited settings, both into the same body.
     */
    @Override
    protected void prepareRequest(@Nullable StringBuilder queryBuilder, @Nullable ObjectNode body) throws DataAPIException {
        PortalInterface.super.preparePortalRequest(queryBuilder, body);
        super.prepareRequest(queryBuilder, body);
    }

    @Override
    public ExecuteResult<GetRecordsResult> _execute(@NotNull DataClient dataClient) throws IOException {
        ObjectNode body = DataAPIUtils.objectMapper.createObjectNode();

        // Throws NoSuchElementException if the client has no database name set.
        String route = IOUtils.urlEncoded("/fmi/data/v1/databases/%s/layouts/%s/_find", dataClient.getDatabaseName().get(), getLayout());
        HttpURLConnection connection = dataClient.openRequest(route, "POST", "application/json");
        // The connection is configured before its output stream is opened below, since request
        // headers cannot change once the body is being written.
        prepareConnection(connection);
        ArrayNode queryArray = body.putArray("query");

        for(LinkedList<QueryTerm> query : this.queryTerms) {
            ObjectNode statement = dataClient.getObjectMapper().createObjectNode();
            for(QueryTerm term : query) {
                term.addTo(statement);
            }
            queryArray.add(statement);
        }

        if(this.sortOrders.size() > 0) {
            ArrayNode sortArray = body.putArray("sort");
            for(SortOrder order : this.sortOrders) {
                sortArray.add(order.asJSON());
            }
        }

        if(offset != null && offset > 0) {
            body.put("offset", offset);
        }

        if(this.limit != null && this.limit > 0) {
            body.put("limit", this.limit);
        }

        // Runs after the query, sort, offset and limit keys are set, so every setting is in one
        // body before it is serialized.
        prepareRequest(null, body);
        try (OutputStream out = connection.getOutputStream()) {
            dataClient.getObjectMapper().writeValue(out, body);
        }

        return createResponse(connection);
    }

    /**
     * Creates the ExecuteResult that parses the response as a GetRecordsResult.
     * @param connection the connection opened in _execute
     * @return the execute result object
     */
    protected ExecuteResult<GetRecordsResult> createResponse(HttpURLConnection connection) {
        // Parsing is deferred: parse() reads this request's parsed JSON and the response's content
        // length only when it is called.
        return new ExecuteResult<GetRecordsResult>(connection, this, "Find records") {
            @Override
            public GetRecordsResult parse() {
                return new GetRecordsResult(FindRequest.this.getParsedJsonResult(), connection.getContentLength());
            }
        };
    }
}
