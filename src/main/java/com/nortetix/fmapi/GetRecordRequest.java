package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Retrieving a single record, optionally with portal data.
 *
 *  Unlike the {@link GetRecordsRequest} the constructor requires the record id
 *  to retrieve.  If you need to search the recordIds, or may get more than one
 *  record with a search, use a {@link GetRecordsRequest} instead, specifying the
 *  query parameters you need for your desired record and portal data.
 *
 */
public class GetRecordRequest extends ScriptableRequest<GetRecordRequest, GetRecordsResult> implements PortalInterface {
	/**
	 * Kept as a decimal string so it can go straight into the route. Both constructors refuse
	 * negative ids.
	 */
	private final String recordId;

	// Portal fields
	List<String> portalList = new LinkedList<>();
	/**
	 * Per-portal offset and limit, keyed by portal name and exposed to PortalInterface through the
	 * getters below.
	 */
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
	 * The string must parse as an int: "12" and "0" pass, "-3" is refused, and "abc" or a value
	 * above Integer.MAX_VALUE becomes an IllegalArgumentException.
	 */
	public GetRecordRequest( final String layout, String recordId ) {
		super( layout );
		try {
			int ri = Integer.parseInt( recordId );
			if( ri < 0 ) throw new IllegalArgumentException( "The recordId cannot be negative" );
			this.recordId = recordId;
		}
		catch( NumberFormatException e ) {
			throw new IllegalArgumentException( "The recordId string passed into the GetRecordRequest is not a positive whole number." );
		}
	}


	/**
	 *  Constructs a GetRecordRequest for a specific layout and record id.
	 *
	 * @param layout the layout to retrieve the record from.
	 * @param recordId the record id to retrieve.
	 */
	public GetRecordRequest( final String layout, int recordId ) {
		super( layout );
		// Zero is accepted; only negative ids are refused.
		if( recordId < 0 ) throw new IllegalArgumentException( "Record id cannot be a negative number." );
		this.recordId = String.valueOf( recordId );
	}


	/**
	 * Overridden only so the return type is this class and calls can be chained.
	 */
	@Override
	public GetRecordRequest includePortal( final @NotNull String portalName ) {
		PortalInterface.super.includePortal( portalName );
		return this;
	}

	@Override
	public GetRecordRequest offsetPortal( final @NotNull String portalName, int offset ) {
		PortalInterface.super.offsetPortal( portalName, offset );
		return this;
	}

	@Override
	public GetRecordRequest limitPortal( final @NotNull String portalName, int limit ) {
		PortalInterface.super.limitPortal( portalName, limit );
		return this;
	}

	/**
	 * Adds the portal query parameters. Script queries are handled by the superclass.
	 */
	@Override
	protected void prepareRequest( final @Nullable StringBuilder queryBuilder, final @Nullable ObjectNode body ) throws DataAPIException {
		// Portal parameters are appended first and the script parameters after them.
		PortalInterface.super.preparePortalRequest( queryBuilder, body );
		super.prepareRequest( queryBuilder, body );
	}


	@Override
	public ExecuteResult<GetRecordsResult> _execute( final @NotNull DataClient dataClient ) throws IOException, DataAPIException {
		final StringBuilder queryBuilder = new StringBuilder();

		//Adds any query parameters based on local state.
		prepareRequest( queryBuilder, null );

		// Here a missing database name is an IllegalStateException, thrown before any connection
		// opens.
		final String database = dataClient.getDatabaseName().orElseThrow( () ->
			new IllegalStateException( "dataClient does not have a database name set; cannot execute scripts" ) );
		// Database, layout and record id are URL-encoded into the path. The query string is
		// appended after it as built.
		final String route = IOUtils.urlEncoded( "/fmi/data/v1/databases/%s/layouts/%s/records/%s", database, getLayout(), recordId );
		final HttpURLConnection connection = dataClient.openRequest( route + queryBuilder, "GET", "application/json" );

		prepareConnection( connection );
		connection.connect();

		return new ExecuteResult<>( connection, this, "GetRecordRequest" ) {
			@Override
			public GetRecordsResult parse() {
				// The length comes from the response header and is -1 when the server did not
				// report it.
				return new GetRecordsResult( GetRecordRequest.this.getParsedJsonResult(), connection.getContentLengthLong() );
			}
		};

	}

}
