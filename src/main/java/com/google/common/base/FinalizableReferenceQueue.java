/*
 * Drains collected references on the caller's thread, clearing each one before its
 * finalizeReferent runs. No thread polls in the background, so cleanup happens only inside
 * cleanUp.
 */
package com.google.common.base;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/**
 * The queue that finalizable references are enqueued on once their referents are collected;
 * cleanUp calls finalizeReferent on each of them.
 */
public class FinalizableReferenceQueue {
	final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	public void cleanUp() {
		Reference<?> reference;
		while ((reference = queue.poll()) != null) {
			reference.clear();
			((FinalizableReference) reference).finalizeReferent();
		}
	}
}
