/*
 * Holds the outcome of a Data API record read: the data array as an unmodifiable list of
 * QueryData, the dataInfo metadata, and the content length passed in by the request. The
 * constructor hands the same node to ScriptResult first, then does all the parsing once. The
 * getters return the stored values unchanged.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetRecordsResult extends ScriptResult {
	private final List<QueryData> records;
	private final String database;
	private final int foundCount;
	private final String layout;
	private final int returnedCount;
	private final String table;
	private final long totalRecordCount;
	/**
	 * Stored as passed in; the requests pass HttpURLConnection.getContentLengthLong, which is -1
	 * when the length is not known.
	 */
	private final long contentLength;

	GetRecordsResult( JsonNode node, long contentLength ) {
		super( node );
		this.contentLength = contentLength;

		// A response without a data field gets an immutable empty list, so getRecords never
		// returns null.
		if( node.has( "data" ) ) {
			final JsonNode dataNode = node.get( "data" );
			final int recordCount = dataNode.size();
			final List<QueryData> _records = new ArrayList<>( recordCount );
			for( int n = 0; n < recordCount; n ++ ) {
				_records.add( new QueryData( dataNode.get( n ) ) );
			}
			this.records = Collections.unmodifiableList( _records );
		}
		else {
			this.records = Collections.emptyList();
		}

		if( node.has( "dataInfo" ) ) {
			final JsonNode dataInfo = node.get( "dataInfo" );
			this.database = dataInfo.get( "database" ).textValue();
			this.foundCount = dataInfo.get( "foundCount" ).intValue();
			this.layout = dataInfo.get( "layout" ).textValue();
			this.returnedCount = dataInfo.get( "returnedCount" ).intValue();
			this.table = dataInfo.get( "table" ).textValue();
			this.totalRecordCount = dataInfo.get( "totalRecordCount" ).longValue();
		}
		else {
			this.database = null;
			this.foundCount = -1;
			this.layout = null;
			this.returnedCount = -1;
			this.table = null;
			this.totalRecordCount = -1;
		}

	}


	public long getContentLength() {
		return contentLength;
	}

	public List<QueryData> getRecords() {
		return records;
	}

	public String getDatabase() {
		return database;
	}

	public int getFoundCount() {
		return foundCount;
	}

	public String getLayout() {
		return layout;
	}

	public int getReturnedCount() {
		return returnedCount;
	}

	public String getTable() {
		return table;
	}

	public long getTotalRecordCount() {
		return totalRecordCount;
	}


	@Override
	public String toString() {
		return "GetRecordsResult{" +
			"records=" + records +
			", database='" + database + '\'' +
			", foundCount=" + foundCount +
			", layout='" + layout + '\'' +
			", returnedCount=" + returnedCount +
			", table='" + table + '\'' +
			", totalRecordCount=" + totalRecordCount +
			", contentLength=" + contentLength +
			"} " + super.toString();
	}
}
