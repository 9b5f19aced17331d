package com.nortetix.fmapi;

/**
 * Maps each sort direction to its string form, "ascend" or "descend", through get().
 */
public enum Order {
    ASCENDING {
        public String get() {
            return "ascend";
        }
    },
    DECENDING {
        public String get() {
            return "descend";
        }
    };

    /**
     * Package-private, so only code in this package can read the strings.
     */
    abstract String get();
}
