/*
 * Lists the script names of the client's database through a Data API GET and flattens the folder
 * tree into one list of names. _execute builds the query and connects, then returns a result whose
 * parse walks the scripts array with addScriptsRecursive.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GetScriptsRequest extends DataApiRequest<List<String>> {

	@Override
	public ExecuteResult<List<String>> _execute( final @NotNull DataClient dataClient ) throws IOException {
		final StringBuilder queryBuilder = new StringBuilder();

		//Adds any query parameters based on local state.
		prepareRequest( queryBuilder, null );

		// Optional.get throws NoSuchElementException when the client has no database name set.
		final String route = IOUtils.urlEncoded( "/fmi/data/v1/databases/%s/scripts", dataClient.getDatabaseName().get() );
		final HttpURLConnection connection = dataClient.openRequest( route + queryBuilder.toString(), "GET", "application/json" );

		prepareConnection( connection );
		connection.connect();

		return new ExecuteResult<>( connection, this, "GetScriptsRequest" ) {
			@Override
			public List<String> parse() {
				final JsonNode response = GetScriptsRequest.this.getParsedJsonResult();
				final List<String> result = new LinkedList<>();

				final JsonNode scriptsNode = response.get( "scripts" );
				addScriptsRecursive( result, scriptsNode );

				return result;
			}
		};
	}


	private void addScriptsRecursive( List<String> result, JsonNode node ) {
		node.forEach( eachScript -> {
			// Folder entries add only their children, depth first and in order, never their own
			// name. asBoolean(false) treats a value that cannot be read as a boolean as a plain
			// script.
			if( eachScript.get( "isFolder" ).asBoolean( false ) ) {
				addScriptsRecursive( result, eachScript.get( "folderScriptNames" ) );
			} else {
				result.add( eachScript.get( "name" ).textValue() );
			}
		} );
	}

}
