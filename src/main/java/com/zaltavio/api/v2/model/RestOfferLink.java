/*
 * Holds a user's activation of an offer as one free-text status string.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "An activation of an offer by a user.", name = "offerLink")
public class RestOfferLink {

    @ApiField("Status, e.g. \"active\".")
    public String status;
}
