/*
 * Soft reference registered on a FinalizableReferenceQueue, so finalizeReferent runs after the
 * referent is collected and the queue is next drained.
 */
package com.google.common.base;

import java.lang.ref.SoftReference;

public abstract class FinalizableSoftReference<T> extends SoftReference<T> implements FinalizableReference {
	protected FinalizableSoftReference(T referent, FinalizableReferenceQueue queue) {
		super(referent, queue.queue);

		// Every new reference also triggers queue.cleanUp before the constructor returns.
		queue.cleanUp();
	}
}
