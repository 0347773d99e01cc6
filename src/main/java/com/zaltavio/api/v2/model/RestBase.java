package com.zaltavio.api.v2.model;

/**
 * Common base of API models; it adds no members.
 */
public class RestBase {
}
