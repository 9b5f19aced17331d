/*
 * Holds the settings of a scheduled verify operation: a resource type, a resource, message text
 * and an optional delay. Jackson builds it through the annotated constructor, and it stays
 * unchanged afterwards.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

public class VerifyType extends ScheduleOperation {
	private final ResourceType resourceType;
	private final String resource;
	private final String messageText;
	@Nullable
	private final Integer timeDelay;

	/**
	 * Only timeDelay is marked nullable, but no parameter is checked, so missing keys also leave
	 * the other fields null.
	 */
	public VerifyType(
		@JsonProperty("resourceType")
			ResourceType resourceType,
		@JsonProperty("resource")
			String resource,
		@JsonProperty("messageText")
			String messageText,
		@JsonProperty("timeDelay")
		@Nullable
			Integer timeDelay
	) {
		this.resourceType = resourceType;
		this.resource = resource;
		this.messageText = messageText;
		this.timeDelay = timeDelay;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public String getResource() {
		return resource;
	}

	public String getMessageText() {
		return messageText;
	}

	@Nullable
	public Integer getTimeDelay() {
		return timeDelay;
	}

	@Override
	public String toString() {
		return "VerifyType{" +
			"resourceType=" + resourceType +
			", resource='" + resource + '\'' +
			", messageText='" + messageText + '\'' +
			", timeDelay=" + timeDelay +
			'}';
	}
}
