/*
 * Builds the audit history page by loading the audit.html template, then swapping in its
 * placeholders. The placeholders take a JSON map of audited tables, the batches from the last
 * seven days, and the configuration id. In dev mode a local file can replace the bundled template.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.io.IOUtils;
import com.nortetix.mirror.config.server.AuditLog;
import com.nortetix.mirror.model.MirrorConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AuditHistoryPage
{
	public String generateHtml(AuditLog auditLog, MirrorConfig mirrorConfig, String hubClientId) throws IOException, SQLException
	{
		// Resolved relative to SyncServlet's package on the classpath.
		InputStream is = SyncServlet.class.getResourceAsStream("audit.html");
		String html = IOUtils.inputStreamAsString(is, StandardCharsets.UTF_8);
		IOUtils.closeQuietly(is);
		
		// In dev mode, prefer the local source copy of the page if present
		File f = new File("/Users/devuser/Projects/MirrorSync/MirrorSync_v2/ConfigServer/src/com/nortetix/mirror/config/server/http/audit.html");
		// Both the system property and the file must be present; if reading the file fails, the
		// bundled template is kept.
		if( Boolean.getBoolean( "com.nortetix.devmode" ) && f.exists())
		{
			try
			{
				html = IOUtils.fileAsString(f, "UTF-8");
			}
			catch (IOException ignored)
			{}
		}
		
		
		Map<String, Object> map = new HashMap<>();
		map.put("tables", auditLog.fetchTables());
		// Window runs from exactly seven days before now up to now.
		map.put("batches", auditLog.fetchBatches(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)), new Date()));
		
		String mapJson = MirrorConfig.jsonConfigMapper.writeValueAsString(map);
		// The surrounding quotes are replaced too, so the map lands as a JSON object rather than a
		// string.
		html = html.replace("\"$JSON$\"", mapJson);
		// String.replace substitutes every occurrence of the token.
		html = html.replace("$CONFIGURATION_ID$", mirrorConfig.getId().toString());

		return html;
	}
	
}
