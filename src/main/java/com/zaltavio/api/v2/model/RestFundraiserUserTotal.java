/*
 * Pairs a user with what that user gave to a fundraiser; amount is boxed and stays null when
 * absent.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "What one user gave to a fundraiser.", name = "fundraiserUserTotal")
public class RestFundraiserUserTotal {

    @ApiField("The user.")
    public RestCompactUser user;

    @ApiField("Amount given.")
    public Double amount;
}
