/*
 * Holds one process-wide flag that at most one long operation can hold at a time.
 */
package com.elteren.shjhl.installer;

import java.util.concurrent.atomic.AtomicBoolean;

final class OperationState {
    static final AtomicBoolean BUSY = new AtomicBoolean(false);

    private OperationState() {}
}
