/*
 * Callback contract: the reference queue's cleanUp invokes finalizeReferent after the referent has
 * been collected.
 */
package com.google.common.base;

/**
 * Implementations put their cleanup work in finalizeReferent.
 */
public abstract interface FinalizableReference {
	public abstract void finalizeReferent();
}
