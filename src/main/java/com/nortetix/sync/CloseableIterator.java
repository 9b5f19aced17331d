package com.nortetix.sync;

import java.util.Iterator;

/**
 * An {@link Iterator} subinterface but also with the requirement to close.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable
{
}
