/*
 * Weak counterpart: the referent can be collected as soon as only weak references hold it, and the
 * queue's next cleanUp then calls finalizeReferent.
 */
package com.google.common.base;

import java.lang.ref.WeakReference;

public abstract class FinalizableWeakReference<T> extends WeakReference<T> implements FinalizableReference {
	protected FinalizableWeakReference(T referent, FinalizableReferenceQueue queue) {
		super(referent, queue.queue);

		// Every new reference also triggers queue.cleanUp before the constructor returns.
		queue.cleanUp();
	}
}
