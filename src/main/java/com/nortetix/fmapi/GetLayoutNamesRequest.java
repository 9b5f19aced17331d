/*
 * Lists the layouts of the client's database through a Data API GET and turns the returned layout
 * tree into nested Layout objects. _execute builds the query string, opens and connects the
 * connection, then returns a result whose parse reads the layouts array of the parsed JSON.
 * nodeToLayoutList walks that array recursively, so folders carry their child layouts.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetLayoutNamesRequest extends DataApiRequest<List<Layout>> {

	@Override
	public ExecuteResult<List<Layout>> _execute( @NotNull final DataClient dataClient ) throws IOException, DataAPIException  {
		final StringBuilder queryBuilder = new StringBuilder();

		//Adds any query parameters based on local state.
		prepareRequest( queryBuilder, null );

		// When the client has no database name, this throws a RuntimeException before any
		// connection is opened; otherwise the name is URL-encoded into the path.
		final String route = IOUtils.urlEncoded( "/fmi/data/v1/databases/%s/layouts", dataClient.getDatabaseName()
				.orElseThrow( () -> new RuntimeException( "There is no database name for this request" ) ) );
		final HttpURLConnection connection = dataClient.openRequest( route + queryBuilder.toString(), "GET", "application/json" );
		prepareConnection( connection );
		connection.connect();

		return new ExecuteResult<>( connection, this, "GetLayoutNamesRequest" ) {

			@Override
			public List<Layout> parse() {
				final JsonNode response = GetLayoutNamesRequest.this.getParsedJsonResult();
				return nodeToLayoutList( response.get( "layouts" ) );
			}

		};
	}


	private List<Layout> nodeToLayoutList( final @Nullable JsonNode layoutsNode ) {
		// A null node, such as a missing layouts or folderLayoutNames field, yields an empty list,
		// which ends the recursion at leaf layouts. isFolder is read by printing the node: a JSON
		// true prints "true" and gives true, while an absent field prints "null" and gives false.
		return layoutsNode == null ? Collections.emptyList() : StreamSupport.stream( layoutsNode.spliterator(), false )
			.map( (JsonNode node) -> new Layout(
				node.get( "name" ).asText(),
				Boolean.parseBoolean( String.valueOf( node.get( "isFolder" ) ) ),
				nodeToLayoutList( node.get( "folderLayoutNames" ) )
			) )
			.collect( Collectors.toList() );
	}

}
