package com.google.common.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalizableReferenceQueueFredTest {

    private int finalized;

    @Test
    public void cleanUpFinalizesBothKindsOfReference() {
        FinalizableReferenceQueueFred queue = new FinalizableReferenceQueueFred();
        FinalizableWeakReferenceFred<Object> weak = new FinalizableWeakReferenceFred<Object>(new Object(), queue) {
            public void finalizeReferent() {
                finalized++;
            }
        };
        FinalizableSoftReferenceFred<Object> soft = new FinalizableSoftReferenceFred<Object>(new Object(), queue) {
            public void finalizeReferent() {
                finalized++;
            }
        };
        weak.enqueue();
        soft.enqueue();
        queue.cleanUp();
        assertEquals(2, finalized);
        assertEquals(null, weak.get());
    }
}
