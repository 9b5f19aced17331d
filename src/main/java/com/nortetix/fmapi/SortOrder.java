/*
 * Describes one sort rule, either a named order or a value list, and renders it as a JSON object.
 * In both cases the value is written under the sortOrder key.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

public class SortOrder {
	private final String fieldName;
	private final String sortOrder;
	private final String valueList;

	public SortOrder(@NotNull String fieldName, @NotNull Order order) {
		this.fieldName = fieldName;
		this.sortOrder = order.get();
		this.valueList = null;
	}

	public SortOrder(@NotNull String fieldName, @NotNull String valueList) {
		this.fieldName = fieldName;
		this.sortOrder = null;
		this.valueList = valueList;
	}

	JsonNode asJSON() {
		// Rejects a rule that has neither an order nor a value list, or that has an empty value
		// list. Each constructor sets exactly one of them, so the first case arises only when a
		// null was passed in.
		if ((null == valueList && null == sortOrder) || (null == sortOrder && valueList.equals(""))) {
			throw new IllegalArgumentException("Sort order was declared without an order or a value list or has an empty value list.");
		} else if (null == valueList) {
			return DataAPIUtils.objectMapper.createObjectNode().put("fieldName", fieldName).put("sortOrder", sortOrder);
		} else {
			// The list name replaces the order: field "Status" with list "Priorities" gives
			// {"fieldName":"Status","sortOrder":"Priorities"}.
			return DataAPIUtils.objectMapper.createObjectNode().put("fieldName", fieldName).put("sortOrder", valueList);
		}
	}
}
