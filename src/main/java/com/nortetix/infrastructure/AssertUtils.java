package com.nortetix.infrastructure;

public final class AssertUtils {

    private AssertUtils() { }

    /** True when the JVM runs with assertions enabled for this class (-ea). */
    public static boolean isAssertionsEnabled() {
        boolean enabled = false;
        //noinspection AssertWithSideEffects,ConstantConditions
        assert enabled = true;
        return enabled;
    }
}
