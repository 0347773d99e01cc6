/*
 * Holds a user's totals as boxed values that may be null: recent donations, rank, total cash back
 * and the amount due next pay period.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "Totals of a user.", name = "userSummary")
public class RestUserTxSummary {

    @ApiField("The user.")
    public RestCompactUser user;

    @ApiField("Donated in the last 90 days.")
    public Double donationLast90;

    @ApiField("Rank.")
    public Integer rank;

    @ApiField("Cash back in all.")
    public Double totalCashback;

    @ApiField("Due next pay period.")
    public Double nextPayPeriodAmount;
}
