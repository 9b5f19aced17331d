/*
 * Reads the WPE configuration from the Admin API with a GET and converts the returned JSON into a
 * list of WPEMachine objects.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;

public class GetWPESettingsRequest extends AdminAPIRequest<List<WPEMachine>> {
	@Override
	protected ExecuteResult<List<WPEMachine>> _execute(AdminClient adminClient) throws IOException {
		// The anonymous TypeReference keeps the generic List<WPEMachine> type, so Jackson builds
		// WPEMachine elements rather than plain maps.
		return defaultSend(adminClient,
				"GET",
				"/fmi/admin/api/v2/wpe/config",
				null,
				"Get WPE settings",
				resultJson -> objectMapper.convertValue(resultJson, new TypeReference<List<WPEMachine>>() {}));
	}
}
