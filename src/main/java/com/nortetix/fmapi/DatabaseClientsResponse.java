/*
 * Turns a client-listing JSON response into a list of DatabaseClient objects plus seven
 * per-category counts. The constructor walks the "clients" array in order, builds one
 * DatabaseClient per element, then reads each count from a top-level integer. The constructor is
 * package-private, so only this package creates instances. equals and hashCode cover the list and
 * all seven counts.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DatabaseClientsResponse
{
    private final ArrayList<DatabaseClient> databaseClients;
    private final int fmproCount;
    private final int fmgoCount;
    private final int fmwebdCount;
    private final int fmconcurrentCount;
    private final int fmsaseCount;
    private final int fmxdbcCount;
    private final int fmmiscCount;

    DatabaseClientsResponse(JsonNode node)
    {
        // The response must have a "clients" array. get() gives null when the key is absent, and
        // the cast requires an array node.
        ArrayNode clientsArray = (ArrayNode) node.get("clients");
        // The list is presized to the array's element count, so adding the elements never grows
        // it.
        this.databaseClients = new ArrayList<>(clientsArray.size());
        Iterator<JsonNode> nodeIterator = clientsArray.elements();
        while (nodeIterator.hasNext())
        {
            // A client whose connectTime fails to parse throws RuntimeException, and no response
            // is built.
            DatabaseClient client = new DatabaseClient(nodeIterator.next());
            databaseClients.add(client);
        }

        // intValue() does no conversion. A missing count gives 0, and so does a textual "5";
        // asInt() would convert that to 5.
        this.fmproCount = node.at("/fmproCount").intValue();
        this.fmgoCount = node.at("/fmgoCount").intValue();
        this.fmwebdCount = node.at("/fmwebdCount").intValue();
        this.fmconcurrentCount = node.at("/fmconcurrentCount").intValue();
        this.fmsaseCount = node.at("/fmsaseCount").intValue();
        this.fmxdbcCount = node.at("/fmxdbcCount").intValue();
        this.fmmiscCount = node.at("/fmmiscCount").intValue();
    }

    /**
     * Returns the stored list itself, not a copy. A caller that changes it also changes this
     * response's state, equals and hashCode.
     */
    public List<DatabaseClient> getDatabaseClients()
    {
        return databaseClients;
    }

    public int getFmproCount()
    {
        return fmproCount;
    }

    public int getFmgoCount()
    {
        return fmgoCount;
    }

    public int getFmwebdCount()
    {
        return fmwebdCount;
    }

    public int getFmconcurrentCount()
    {
        return fmconcurrentCount;
    }

    public int getFmsaseCount()
    {
        return fmsaseCount;
    }

    public int getFmxdbcCount()
    {
        return fmxdbcCount;
    }

    public int getFmmiscCount()
    {
        return fmmiscCount;
    }

    @Override
    public String toString()
    {
        return "DatabaseClientsResponse{" +
            "databaseClients=" + databaseClients +
            ", fmproCount=" + fmproCount +
            ", fmgoCount=" + fmgoCount +
            ", fmwebdCount=" + fmwebdCount +
            ", fmconcurrentCount=" + fmconcurrentCount +
            ", fmsaseCount=" + fmsaseCount +
            ", fmxdbcCount=" + fmxdbcCount +
            ", fmmiscCount=" + fmmiscCount +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        DatabaseClientsResponse that = (DatabaseClientsResponse) o;
        return fmproCount == that.fmproCount && fmgoCount == that.fmgoCount && fmwebdCount == that.fmwebdCount && fmconcurrentCount == that.fmconcurrentCount && fmsaseCount == that.fmsaseCount && fmxdbcCount == that.fmxdbcCount && fmmiscCount == that.fmmiscCount && databaseClients.equals(that.databaseClients);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(databaseClients, fmproCount, fmgoCount, fmwebdCount, fmconcurrentCount, fmsaseCount, fmxdbcCount, fmmiscCount);
    }
}
