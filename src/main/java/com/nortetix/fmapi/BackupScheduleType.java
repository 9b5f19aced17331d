/*
 * Immutable holder for the settings of a backup schedule: which resource to back up, where to
 * store it, how many backups to keep, and the clone and verify options. Jackson builds it through
 * the annotated constructor, and the annotated getters write the same properties back out. The
 * wrapper-typed fields may be null when the property is absent.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

public class BackupScheduleType extends ScheduleOperation
{
	private final ResourceType resourceType;
	private final String backupTarget;
	@Nullable
	private final Integer maxBackups;
	@Nullable
	private final String resource;
	@Nullable
	private final Boolean clone;
	@Nullable
	private final Boolean verify;
	/**
	 * Because this field is a primitive, a missing "cloneOnly" property reaches the constructor as
	 * false under Jackson's default settings, whereas clone and verify stay null.
	 */
	private final boolean cloneOnly;

	public BackupScheduleType(@JsonProperty("resourceType") ResourceType resourceType,
							  @JsonProperty("backupTarget") String backupTarget,
							  @JsonProperty("maxBackups") @Nullable Integer maxBackups,
							  @JsonProperty("resource") @Nullable String resource,
							  @JsonProperty("clone") @Nullable Boolean clone,
							  @JsonProperty("cloneOnly") boolean cloneOnly,
							  @JsonProperty("verify") @Nullable Boolean verify)
	{
		this.resourceType = resourceType;
		this.backupTarget = backupTarget;
		this.maxBackups = maxBackups;
		this.resource = resource;
		this.clone = clone;
		this.cloneOnly = cloneOnly;
		this.verify = verify;
	}

	@JsonProperty
	public ResourceType getResourceType()
	{
		return resourceType;
	}

	@JsonProperty
	public String getBackupTarget()
	{
		return backupTarget;
	}

	@JsonProperty
	@Nullable
	public Integer getMaxBackups()
	{
		return maxBackups;
	}

	@JsonProperty
	@Nullable
	public String getResource()
	{
		return resource;
	}

	@JsonProperty
	@Nullable
	public Boolean isClone()
	{
		return clone;
	}

	@JsonProperty
	public boolean isCloneOnly()
	{
		return cloneOnly;
	}

	@JsonProperty
	@Nullable
	public Boolean isVerify()
	{
		return verify;
	}

	@Override
	public String toString()
	{
		return "BackupScheduleType{" +
				"resourceType=" + resourceType +
				", backupTarget='" + backupTarget + '\'' +
				", maxBackups=" + maxBackups +
				", resource='" + resource + '\'' +
				", clone=" + clone +
				", verify=" + verify +
				'}';
	}
}
