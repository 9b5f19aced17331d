package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.io.HttpIOException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets a range of records from one layout, with optional offset, limit, sort and portal
 * parameters.
 */
public class GetRecordsRequest extends ScriptableRequest<GetRecordsRequest, GetRecordsResult> implements PortalInterface {
	/**
	 * Kept in insertion order, so the first sort added is the primary one.
	 */
	private final LinkedList<SortOrder> sortOrders = new LinkedList<>();
	/**
	 * A null value leaves that parameter out of the query string.
	 */
	private Integer offset = null;
	private Integer limit = null;

	// Fields used for portals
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


	public GetRecordsRequest( final String layout ) {
		super( layout );
	}

	/**
	 * Sets the offset for this get request
	 *
	 * @param amount the offset amount for this get request. Must be 1 or greater.
	 * @return this get request object
	 * @throws IllegalArgumentException if the offset is an illegal value
	 */
	public GetRecordsRequest offset( Integer amount ) {
		// Offsets start at 1, so 0 and negative values are refused.
		if( amount <= 0 ) {
			throw new IllegalArgumentException( "Offset for find request must be an integer greater than 0." );
		}
		this.offset = amount;
		return this;
	}

	/**
	 * Sets the limit, the maximum number of records to return.
	 * @param amount the number of records to return in a batch.
	 * @return  this get request object.
	 */
	public GetRecordsRequest limit( Integer amount ) {
		// A limit of 0 or less is refused.
		if( amount <= 0 ) {
			throw new IllegalArgumentException( "The limit amount for find requests must be an integer greater than 0." );
		}
		this.limit = amount;
		return this;
	}

	/**
	 * Adds another sort order to the sort order list.  The first sort order added
	 * is the primary sort order.
	 * @param sortOrder sort order to apply to this request.
	 * @return this get request object.
	 */
	public GetRecordsRequest sort( final SortOrder sortOrder ) {
		sortOrders.add( sortOrder );
		return this;
	}

	//region portal methods with null checks
	@Override
	public GetRecordsRequest includePortal( final @NotNull String portalName ) {
		// Delegates to the interface default and returns this request so calls can be chained.
		PortalInterface.super.includePortal( portalName );
		return this;
	}

	@Override
	public GetRecordsRequest offsetPortal( final @NotNull String portalName, int offset ) {
		PortalInterface.super.offsetPortal( portalName, offset );
		return this;
	}

	@Override
	public GetRecordsRequest limitPortal( final @NotNull String portalName, int limit ) {
		PortalInterface.super.limitPortal( portalName, limit );
		return this;
	}
	//endregion

	//Not to be called directly; prepareRequest already adds the portal query parameters.
	@Override
	public void preparePortalRequest( StringBuilder queryBuilder, ObjectNode objectNode ) {
		// prepareRequest calls the interface default through PortalInterface.super, so only
		// outside callers reach this throw.
		throw new UnsupportedOperationException( "There is no need to make an explicit call to preparePortalRequest, " +
			"using prepareRequest( foo, bar ) will account for portal queries" );
	}


	/**
	 * Same method name, but the queryBuilder and objectNodes are preset
	 * and a call to super handles the script query parameters
	 */
	@Override
	protected void prepareRequest( final @Nullable StringBuilder queryBuilder, final @Nullable ObjectNode body ) throws DataAPIException {
		// Handles portal query params
		PortalInterface.super.preparePortalRequest( queryBuilder, body );

		// Handles the script query parameters
		super.prepareRequest( queryBuilder, body );
	}

	@Override
	public ExecuteResult<GetRecordsResult> _execute( final @NotNull DataClient dataClient ) throws IOException {
		final StringBuilder queryBuilder = new StringBuilder();

		//Adds any query parameters based on local state.
		prepareRequest( queryBuilder, null );

		//Adds other local query parameters such as the offset.
		if( offset != null && offset > 0 ) {
			// A parameter starts the query with '?' when nothing precedes it and is joined with
			// '&' otherwise. With no portal or script parameters, offset 11 and limit 10 give
			// "?_offset=11&_limit=10".
			if( queryBuilder.isEmpty() ) queryBuilder.append( '?' ); else queryBuilder.append( '&' );
			queryBuilder
				.append( "_offset" )
				.append( '=' )
				.append( offset );
		}

		//Adds other local query parameters such as the limit.
		if( limit != null && limit > 0 ) {
			if( queryBuilder.isEmpty() ) queryBuilder.append( '?' ); else queryBuilder.append( '&' );
			queryBuilder
				.append( "_limit" )
				.append( '=' )
				.append( limit );
		}

		//Adds sort parameters.
		if( !sortOrders.isEmpty() ) {
			// All sort orders go into one JSON array, in the order they were added.
			final ArrayNode sortArray = DataAPIUtils.objectMapper.createArrayNode();
			for( SortOrder order : sortOrders ) sortArray.add( order.asJSON() );
			if( queryBuilder.isEmpty() ) queryBuilder.append( '?' ); else queryBuilder.append( '&' );
			// The JSON array holds brackets and quotes, so it is percent-encoded as UTF-8 before
			// it goes into the query.
			queryBuilder
				.append( "_sort" )
				.append( '=' )
				.append( URLEncoder.encode( sortArray.toString(), StandardCharsets.UTF_8 ) );
		}

		// get() throws NoSuchElementException when the client has no database name.
		final String route = IOUtils.urlEncoded(
			"/fmi/data/v1/databases/%s/layouts/%s/records",
			dataClient.getDatabaseName().get(),
			getLayout()
			);
		final HttpURLConnection connection = dataClient.openRequest( route + queryBuilder, "GET", "application/json" );

		prepareConnection( connection );
		connection.connect();

		return new ExecuteResult<>( connection, this, "GetRecordsRequest" ) {
			@Override
			public GetRecordsResult parse() {
				return new GetRecordsResult( GetRecordsRequest.this.getParsedJsonResult(), connection.getContentLengthLong() );
			}
		};
	}


	/**
	 * Special case for FileMaker Code 101 - Record is missing; that code is not treated as an error.
	 */
	@Override
	protected void checkCode( HttpURLConnection url, @Nullable String methodName, int httpResponseCode, int fmResponseCode, JsonNode data, HttpIOException previousException, DataClient dataClient ) throws DataAPIException {
		// For code 101 the superclass check is skipped entirely, so no exception is raised
		// whatever the HTTP status.
		if( fmResponseCode != 101 ) { // Record is missing.
			super.checkCode( url, methodName, httpResponseCode, fmResponseCode, data, previousException, dataClient );
		}
	}

}
