package com.weldero.connectivity.etx.core.utils;

import java.util.concurrent.Semaphore;

/**
 * A fair semaphore whose number of permits can be changed while in use. Lowering the maximum
 * takes effect as permits come back.
 */
public class ResizeableSemaphore extends Semaphore {

    private static final long serialVersionUID = 1L;

    private int maxPermits;

    public ResizeableSemaphore(int maxPermits) {
        super(maxPermits, true);
        this.maxPermits = maxPermits;
    }

    public synchronized int getMaxPermits() {
        return maxPermits;
    }

    public synchronized void setMaxPermits(int newMax) {
        int delta = newMax - maxPermits;
        if (delta > 0) {
            release(delta);
        } else if (delta < 0) {
            reducePermits(-delta);
        }
        maxPermits = newMax;
    }
}
