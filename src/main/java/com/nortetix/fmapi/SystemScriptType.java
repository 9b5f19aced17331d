/*
 * Holds the settings of a scheduled operation that runs one OS script. Jackson builds it through
 * the annotated constructor, and every field is final, so it does not change afterwards.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

public class SystemScriptType extends ScheduleOperation {
	/**
	 * Not marked nullable, yet not checked either, so JSON without osScript still yields an
	 * instance with a null script.
	 */
	private final String osScript;
	@Nullable
	private final String osScriptParam;
	@Nullable
	private final RunOSScriptsAsUser runOSScriptsAsUser;
	@Nullable
	private final Boolean autoAbort;
	@Nullable
	private final Integer timeout;

	/**
	 * Wrapper types let an omitted autoAbort or timeout stay null rather than becoming false or 0,
	 * and toString prints such values as null.
	 */
	public SystemScriptType(
		@JsonProperty("osScript")
			String osScript,
		@JsonProperty("osScriptParam")
		@Nullable
			String osScriptParam,
		@JsonProperty("runOSScriptsAsUser")
		@Nullable
			RunOSScriptsAsUser runOSScriptsAsUser,
		@JsonProperty("autoAbort")
		@Nullable
			Boolean autoAbort,
		@JsonProperty("timeout")
		@Nullable
			Integer timeout
	) {
		this.osScript = osScript;
		this.osScriptParam = osScriptParam;
		this.runOSScriptsAsUser = runOSScriptsAsUser;
		this.autoAbort = autoAbort;
		this.timeout = timeout;
	}

	public String getOsScript() {
		return osScript;
	}

	@Nullable
	public String getOsScriptParam() {
		return osScriptParam;
	}

	@Nullable
	public RunOSScriptsAsUser getRunOSScriptsAsUser() {
		return runOSScriptsAsUser;
	}

	@Nullable
	public Boolean getAutoAbort() {
		return autoAbort;
	}

	@Nullable
	public Integer getTimeout() {
		return timeout;
	}

	@Override
	public String toString() {
		return "SystemScriptType{" +
				"osScript='" + osScript + '\'' +
				", osScriptParam='" + osScriptParam + '\'' +
				", runOSScriptsAsUser=" + runOSScriptsAsUser +
				", autoAbort=" + autoAbort +
				", timeout=" + timeout +
				'}';
	}
}
