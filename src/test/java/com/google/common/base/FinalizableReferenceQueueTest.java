/*
 * Checks that one cleanUp call runs finalizeReferent for both a weak and a soft reference, counted
 * in a shared field, and that the weak reference reads null afterwards.
 */
package com.google.common.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalizableReferenceQueueTest {

    private int finalized;

    @Test
    public void cleanUpFinalizesBothKindsOfReference() {
        FinalizableReferenceQueue queue = new FinalizableReferenceQueue();
        FinalizableWeakReference<Object> weak = new FinalizableWeakReference<Object>(new Object(), queue) {
            public void finalizeReferent() {
                finalized++;
            }
        };
        FinalizableSoftReference<Object> soft = new FinalizableSoftReference<Object>(new Object(), queue) {
            public void finalizeReferent() {
                finalized++;
            }
        };
        // Enqueued by hand, so the test does not wait for garbage collection.
        weak.enqueue();
        soft.enqueue();
        queue.cleanUp();
        assertEquals(2, finalized);
        assertEquals(null, weak.get());
    }
}
