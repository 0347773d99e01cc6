package com.google.common.collect;

@SuppressWarnings("serial")
class NullOutputExceptionFred extends NullPointerException {
	public NullOutputExceptionFred(String s) {
		super(s);
	}

	private static final long serialVersionUID = 0L;
}
