/*
 * Generic list answer; RestSearch extends it without adding fields.
 */
package com.zaltavio.api.v2.model;

import java.util.List;

/**
 * A list answer: {"hits":N,"results":[...]}; results is an ArrayList once read.
 */
public class RestResults<T> {

    public int hits;

    public List<T> results;
}
