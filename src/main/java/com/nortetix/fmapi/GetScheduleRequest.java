/*
 * Fetches one schedule by its numeric id from the Admin API and binds the "schedule" object of the
 * response to Schedule.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetScheduleRequest extends AdminAPIRequest<Schedule> {

	private final int scheduleId;

	public GetScheduleRequest( final int scheduleId ) {
		this.scheduleId = scheduleId;
	}

	@Override
	protected ExecuteResult<Schedule> _execute( final AdminClient adminClient ) throws IOException {
		// For id 7 the route ends in /schedules/7 and the action label reads "Get schedule 7".
		return defaultSend(
			adminClient,
			"GET", "/fmi/admin/api/v2/schedules/" + scheduleId, null, "Get schedule " + scheduleId,
			resultJson -> objectMapper.convertValue( resultJson.at( "/schedule" ), Schedule.class )
		);
	}
}
