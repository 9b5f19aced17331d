package com.nortetix.sync;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a node give an ID other than its own node ID for an object, when another node's native ID
 * needs converting.
 */
public interface NodeAlternateId {

	/**
	 * @return true if this node supports alternate node IDs
	 */
	boolean supportsAlternateId();


	/**
	 * Returns the alternate ID for the given object, if there is one.
	 *
	 * @param properties
	 *            the object to get the alternate ID for
	 * @param remoteNodeWithNativeIdThatNeedsConversion
	 *            the other node involved in the conversion
	 * @return the alternate ID, or an empty Optional
	 */
	Optional<String> alternateIdForObject(@NotNull Object properties, Node remoteNodeWithNativeIdThatNeedsConversion);
}
