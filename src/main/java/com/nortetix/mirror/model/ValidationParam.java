package com.nortetix.mirror.model;

/**
 * Extra checks asked of a configuration validation.
 */
public enum ValidationParam {
    /** Check that the licence allows the configuration. */
    CHECK_LICENSE
}
