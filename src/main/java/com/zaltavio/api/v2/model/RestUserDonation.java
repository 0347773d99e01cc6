/*
 * Holds one donation of cash back: where it went, the transaction it came from, its amount and a
 * readable age string.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "A donation of cash back.", name = "donation")
public class RestUserDonation {

    @ApiField("Fundraiser, if any.")
    public RestFundraiser fundraiser;

    @ApiField("Transaction donated from.")
    public RestTransaction transaction;

    @ApiField("Amount.")
    public Double cashValue;

    @ApiField("Age as text, e.g. \"2 days ago\".")
    public String age;
}
