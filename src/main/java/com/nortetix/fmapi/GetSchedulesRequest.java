/*
 * Lists every schedule from the Admin API, logging the raw response JSON at info level before
 * binding its "schedules" array.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

public class GetSchedulesRequest extends AdminAPIRequest<List<Schedule>> {
	private static final Logger log = Logger.getLogger(GetSchedulesRequest.class.getName());

	@Override
	protected ExecuteResult<List<Schedule>> _execute( final AdminClient adminClient ) throws IOException {
		return defaultSend(
			adminClient,
			"GET", "/fmi/admin/api/v2/schedules", null, "Get list of schedules",
			resultJson -> {
			log.info( "JSON: "+resultJson );
			// The anonymous TypeReference keeps the generic element type, so the mapper builds
			// Schedule objects rather than maps.
			return objectMapper.convertValue( resultJson.at( "/schedules" ),
				new TypeReference<List<Schedule>>() { } );
		} );
	}
}
