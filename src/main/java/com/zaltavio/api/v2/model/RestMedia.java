/*
 * One venue photo in two sizes; either link may be null.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "A photo of a venue.", name = "media")
public class RestMedia {

    @ApiField("Medium size image.")
    public RestUrl mediumUrl;

    @ApiField("Large size image.")
    public RestUrl largeUrl;
}
