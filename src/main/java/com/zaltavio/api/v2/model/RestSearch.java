package com.zaltavio.api.v2.model;

/**
 * A search answer, shaped as RestResults.
 */
public class RestSearch<T> extends RestResults<T> {
}
