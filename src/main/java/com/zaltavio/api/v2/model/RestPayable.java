/*
 * Holds one payment to the user, described only by its free text.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "A payment to the user.", name = "payable")
public class RestPayable {

    @ApiField("Description.")
    public String paymentDescription;
}
