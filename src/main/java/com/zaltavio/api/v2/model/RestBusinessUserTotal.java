/*
 * One user's standing at one venue: rank, visits and cash back for the month that date gives.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.util.Date;

@Documented(description = "Totals of one user at one venue.", name = "businessUserTotal")
public class RestBusinessUserTotal {

    @ApiField("The venue.")
    public RestBusiness business;

    @ApiField("The user.")
    public RestCompactUser user;

    /**
     * rank, curMonthCashback and numVisits are primitives and read as 0 when absent; jackpotAmount
     * is boxed and stays null.
     */
    @ApiField("Rank at the venue.")
    public int rank;

    @ApiField("Cash back this month.")
    public double curMonthCashback;

    @ApiField("Month of the total.")
    public Date date;

    @ApiField("Last visit.")
    public Date lastVisit;

    @ApiField("Jackpot won.")
    public Double jackpotAmount;

    @ApiField("Number of visits.")
    public int numVisits;
}
