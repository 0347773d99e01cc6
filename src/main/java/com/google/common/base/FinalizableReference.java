package com.google.common.base;

/**
 * The same thing as FinalizableReferenceFred, under the name FinalizableWeakReferenceFred uses.
 */
public interface FinalizableReference extends FinalizableReferenceFred {
}
