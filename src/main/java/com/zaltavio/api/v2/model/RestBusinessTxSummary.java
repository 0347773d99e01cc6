/*
 * Venue totals model: meals donated over 90 days and the three jackpot amounts, ranked first to
 * third.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "Totals of a venue over time.", name = "businessSummary")
public class RestBusinessTxSummary {

    @ApiField("The venue.")
    public RestBusiness business;

    /**
     * An int, so an absent count reads as 0; the boxed amounts stay null instead.
     */
    @ApiField("Meals donated in the last 90 days.")
    public int mealsDonated90;

    @ApiField("Top jackpot amount.")
    public Double firstAmount;

    @ApiField("Second jackpot amount.")
    public Double secondAmount;

    @ApiField("Third jackpot amount.")
    public Double thirdAmount;
}
