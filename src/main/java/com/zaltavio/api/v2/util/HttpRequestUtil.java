/*
 * Abstraction for running one HTTP request, chosen by MethodType, that yields a String.
 */
package com.zaltavio.api.v2.util;

import java.util.Map;

public interface HttpRequestUtil {
    
    public String executeMethod(MethodType method, String url, Map<String, Object> data);
    
}
