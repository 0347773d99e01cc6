/*
 * Plain holder for one suggestion's id and name; both stay null until set, and nothing checks the
 * values.
 */
package com.zaltavio.util;

/**
 * One business search suggestion: the business id and its name.
 */
public class BusinessInfo {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
