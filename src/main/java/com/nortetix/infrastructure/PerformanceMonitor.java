package com.nortetix.infrastructure;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports the state of the application as named attributes. Subclasses add their own through
 * {@link #getExtraFixedAttributes()}.
 */
public class PerformanceMonitor {

    /** Attributes a subclass adds; the returned map may be changed by the caller. */
    protected Map<String, Object> getExtraFixedAttributes() {
        return new LinkedHashMap<>();
    }
}
