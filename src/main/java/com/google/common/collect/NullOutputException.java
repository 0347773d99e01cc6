/*
 * NullPointerException subtype with a message, catchable as either type.
 */
package com.google.common.collect;

@SuppressWarnings("serial")
class NullOutputException extends NullPointerException {
	public NullOutputException(String s) {
		super(s);
	}

	private static final long serialVersionUID = 0L;
}
