/*
 * Adds script hooks to a layout request and checks the script results in the response. Subclass is
 * the concrete request type, so the three fluent methods can return it for chaining. Each method
 * writes the script name, and a non-empty parameter, into the shared argument map under its own
 * keys. Calling one again overwrites its name, but if the new call has no parameter, the earlier
 * parameter stays in the map. After the request runs, validateResponse passes the chosen non-zero
 * script error code to checkCode before the base class validates the rest.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.io.HttpIOException;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class ScriptableRequest<Subclass extends ScriptableRequest<Subclass, T>, T> extends LayoutRequest<T> {

	ScriptableRequest(String layout) {
		super(layout);
	}

	/**
	 * Attach a pre-sort script to this request.
	 *
	 * @param scriptCall script call.
	 * @return this
	 */
	public Subclass preSort(ScriptCall scriptCall) {
		// getScriptName() is not null-checked, so a null name throws NullPointerException here,
		// not the IllegalArgumentException.
		if (scriptCall.getScriptName().isEmpty()) {
			throw new IllegalArgumentException("The pre-sort script name is empty");
		}
		getArgumentMap().put("script.presort", scriptCall.getScriptName());
		if (null != scriptCall.getParam() && !scriptCall.getParam().isEmpty()) {
			getArgumentMap().put("script.presort.param", scriptCall.getParam());
		}
		//noinspection unchecked
		return (Subclass) this;
	}

	/**
	 * Attach an after-action script to this request.
	 *
	 * @param scriptCall script call.
	 * @return this
	 */
	public Subclass afterAction(ScriptCall scriptCall) {
		if (scriptCall.getScriptName().isEmpty()) {
			throw new IllegalArgumentException("The after-action script name is empty");
		}
		getArgumentMap().put("script", scriptCall.getScriptName());
		if (!StringUtils.isEmpty(scriptCall.getParam())) {
			getArgumentMap().put("script.param", scriptCall.getParam());
		}
		// Only the after-action hook forwards a response layout; a null or empty one leaves the
		// key unset.
		if (!StringUtils.isEmpty(scriptCall.getResponseLayout())) {
			getArgumentMap().put("layout.response", scriptCall.getResponseLayout());
		}
		//noinspection unchecked
		return (Subclass) this;
	}

	/**
	 * Attach a pre-request script to this request.
	 *
	 * @param scriptCall script call.
	 * @return this
	 */
	public Subclass preRequest(ScriptCall scriptCall) {
		if (scriptCall.getScriptName().isEmpty()) {
			throw new IllegalArgumentException("The pre-request script name is empty");
		}
		getArgumentMap().put("script.prerequest", scriptCall.getScriptName());
		if (null != scriptCall.getParam() && !scriptCall.getParam().isEmpty()) {
			getArgumentMap().put("script.prerequest.param", scriptCall.getParam());
		}
		//noinspection unchecked
		return (Subclass) this;
	}

	@NotNull
	@Override
	protected JsonNode validateResponse(@NotNull JsonNode node, HttpURLConnection urlConnection, HttpIOException processedException, DataClient apiClient) throws IOException {
		// get returns null for a missing field, so a body without a response object fails with
		// NullPointerException in the lookups below.
		JsonNode responseNode = node.get("response");

		// The first non-zero script error found wins: pre-request, then pre-sort, then after-action
		JsonNode scriptError = Optional.ofNullable(responseNode.get("scriptError.prerequest")).filter(n -> !"0".equals(n.asText()))
			.orElseGet(() -> Optional.ofNullable(responseNode.get("scriptError.presort")).filter(n -> !"0".equals(n.asText()))
				.orElseGet(() -> responseNode.get("scriptError")));

		// Null only when none of the three keys is present. If every script reports "0", the
		// after-action node is still chosen and checkCode receives 0. Example: prerequest "0" and
		// presort "3" give 3. Non-numeric text makes parseInt throw NumberFormatException.
		if (null != scriptError) {
			checkCode(urlConnection, null, urlConnection.getResponseCode(), Integer.parseInt(scriptError.asText()), node, processedException, apiClient);
		}

		// Reached only if checkCode returns normally.
		return super.validateResponse(node, urlConnection, processedException, apiClient);
	}
}
