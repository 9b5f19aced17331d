/*
 * Fetches the server's parallel backup configuration from the Admin API and binds only the object
 * under "response" to ParallelBackup through the shared object mapper.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetParallelBackupRequest extends AdminAPIRequest<ParallelBackup> {
	String hostname;

	public GetParallelBackupRequest( final String hostname ) {
		this.hostname = hostname;
	}

	@Override
	protected ExecuteResult<ParallelBackup> _execute( final AdminClient client ) throws IOException {
		return defaultSend(
			client,
			"GET", "/fmi/admin/api/v2/server/config/parallelbackup", null, "Get Parallel Backups",
			resultJson -> objectMapper.convertValue(
			resultJson.at( "/response" ), ParallelBackup.class
			) );
	}
}
