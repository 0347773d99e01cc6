/*
 * Unchecked wrapper that carries the failure of a computation as its cause.
 */
package com.google.common.collect;

@SuppressWarnings("serial")
public class ComputationException extends RuntimeException {
	/**
	 * Wraps the cause unchecked, so callers of a computation need no throws clause.
	 */
	public ComputationException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 0L;
}
