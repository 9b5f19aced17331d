/*
 * Holds the settings of one scheduled operation that runs the script named by fmScriptName under
 * the given account and password, with up to two optional OS script and parameter pairs beside it.
 * Jackson builds it from JSON through the annotated constructor. Every field is final and set only
 * there, and the getters return the stored values unchanged, so an instance does not change after
 * it is read. Fields marked nullable may be left out of the JSON and then stay null.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

public class ScriptSequenceType extends ScheduleOperation {
	private final String resource;
	private final String fmScriptName;
	@Nullable
	private final String fmScriptParam;
	private final String fmScriptAccount;
	/**
	 * Stored as given: toString masks it, but getFmScriptPassword returns the plain value.
	 */
	private final String fmScriptPassword;
	@Nullable
	private final String osScript;
	@Nullable
	private final String osScriptParam;
	@Nullable
	private final String osScript2;
	@Nullable
	private final String osScriptParam2;
	/**
	 * Null when the JSON omits the key; nothing here picks a default user.
	 */
	@Nullable
	private final RunOSScriptsAsUser runOSScriptsAsUser;
	/**
	 * A boxed Boolean, so an omitted value stays null instead of turning into false.
	 */
	@Nullable
	private final Boolean autoAbort;
	/**
	 * A boxed Integer, so an omitted timeout stays null instead of 0; no unit or range is checked
	 * here.
	 */
	@Nullable
	private final Integer timeout;

	public ScriptSequenceType(
		@JsonProperty("resource")
			String resource,
		@JsonProperty("fmScriptName")
			String fmScriptName,
		@JsonProperty("fmScriptParam")
		@Nullable
			String fmScriptParam,
		@JsonProperty("fmScriptAccount")
			String fmScriptAccount,
		@JsonProperty("fmScriptPassword")
			String fmScriptPassword,
		@JsonProperty("osScript")
		@Nullable
			String osScript,
		@JsonProperty("osScriptParam")
		@Nullable
			String osScriptParam,
		@JsonProperty("osScript2")
		@Nullable
			String osScript2,
		@JsonProperty("osScriptParam2")
		@Nullable
			String osScriptParam2,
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
		this.resource = resource;
		this.fmScriptName = fmScriptName;
		this.fmScriptParam = fmScriptParam;
		this.fmScriptAccount = fmScriptAccount;
		this.fmScriptPassword = fmScriptPassword;
		this.osScript = osScript;
		this.osScriptParam = osScriptParam;
		this.osScript2 = osScript2;
		this.osScriptParam2 = osScriptParam2;
		this.runOSScriptsAsUser = runOSScriptsAsUser;
		this.autoAbort = autoAbort;
		this.timeout = timeout;
	}

	public String getResource() {
		return resource;
	}

	public String getFmScriptName() {
		return fmScriptName;
	}

	@Nullable
	public String getFmScriptParam() {
		return fmScriptParam;
	}

	public String getFmScriptAccount() {
		return fmScriptAccount;
	}

	public String getFmScriptPassword() {
		return fmScriptPassword;
	}

	@Nullable
	public String getOsScript() {
		return osScript;
	}

	@Nullable
	public String getOsScriptParam() {
		return osScriptParam;
	}

	@Nullable
	public String getOsScript2() {
		return osScript2;
	}

	@Nullable
	public String getOsScriptParam2() {
		return osScriptParam2;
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

	/**
	 * Every field is printed, nullable ones included, with the password masked. A null string shows as 'null' inside the
	 * quotes.
	 */
	@Override
	public String toString() {
		return "ScriptSequenceType{" +
				"resource='" + resource + '\'' +
				", fmScriptName='" + fmScriptName + '\'' +
				", fmScriptParam='" + fmScriptParam + '\'' +
				", fmScriptAccount='" + fmScriptAccount + '\'' +
				", fmScriptPassword='" + (fmScriptPassword == null ? null : "****") + '\'' +
				", osScript='" + osScript + '\'' +
				", osScriptParam='" + osScriptParam + '\'' +
				", osScript2='" + osScript2 + '\'' +
				", osScriptParam2='" + osScriptParam2 + '\'' +
				", runOSScriptsAsUser=" + runOSScriptsAsUser +
				", autoAbort=" + autoAbort +
				", timeout=" + timeout +
				'}';
	}
}
