/*
 * The four HTTP verbs that HttpRequestUtil.executeMethod can be asked to run.
 */
package com.zaltavio.api.v2.util;

public enum MethodType {
    GET, POST, PUT, DELETE 
}
