/*
 * Holds one purchase at a venue: the venue, the buying user in compact form, the cash back it
 * earned and when it happened.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.util.Date;

@Documented(description = "A purchase at a venue.", name = "transaction")
public class RestTransaction {

    @ApiField("The venue.")
    public RestBusiness venue;

    @ApiField("The user.")
    public RestCompactUser user;

    @ApiField("Cash back earned.")
    public Double cashbackAmount;

    @ApiField("Date of the purchase.")
    public Date dateOfTransaction;
}
