/*
 * Generic contract that maps an input of type F to a result of type T.
 */
package com.google.common.base;

public abstract interface FunctionFred<F, T> {
	public abstract T apply(F input);

	public abstract boolean equals(Object object);
}
