package com.google.common.collect;

@SuppressWarnings("serial")
public class ComputationExceptionFred extends RuntimeException {
	/**
	 * Wraps the cause unchecked, so callers of a computation need no throws clause.
	 */
	public ComputationExceptionFred(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 0L;
}
