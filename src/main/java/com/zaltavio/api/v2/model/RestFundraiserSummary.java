/*
 * Running totals of a fundraiser for the month and overall, as of date.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, as RestUser carries it.
 */
@Documented(description = "Totals of a fundraiser.", name = "fundraiserSummary")
public class RestFundraiserSummary implements Serializable {

    @ApiField("The id of the fundraiser.")
    public Integer id;

    /**
     * Primitive doubles, so totals missing from an answer read as 0.0.
     */
    @ApiField("Raised this month.")
    public double curMonthCashback;

    @ApiField("Raised in all.")
    public double totalCashback;

    @ApiField("Date of the totals.")
    public Date date;
}
