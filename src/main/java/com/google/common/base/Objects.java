/*
 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
 */
package com.google.common.base;

/**
 * Null-safe helpers for objects.
 */
public final class Objects {
	private Objects() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
