/*
 * Converts a JSON string into a new instance of a given class, or applies it to an existing
 * Request.
 */
package com.zaltavio.api.v2.util;

import com.zaltavio.api.v2.Request;

public interface RequestAdapter {
    
    public <T> T adapt(Class<T> clazz, String json) ;
    
    public <T> void adapt(Request<T> request, String json) ;
    
}
