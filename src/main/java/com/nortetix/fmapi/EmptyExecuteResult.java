/*
 * A result that keeps its connection, request and description but yields no value when parsed.
 */
package com.nortetix.fmapi;

import java.net.HttpURLConnection;

/**
 * An empty ExecuteResult, it returns null upon parsing
 */
public class EmptyExecuteResult extends ExecuteResult<Void>
{
    /**
     * Keeps the request in its own field, in addition to passing it to the superclass.
     */
    private final ApiRequest request;

    public EmptyExecuteResult(HttpURLConnection connection, ApiRequest request, String description)
    {
        super(connection, request, description);
        this.request = request;
    }

    @Override
    public Void parse()
    {
        return null;
    }
}
