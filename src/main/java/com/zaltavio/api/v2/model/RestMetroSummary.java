/*
 * Holds a metro area's totals for one month: the meals donated that month and the month itself as
 * a Date.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.util.Date;

@Documented(description = "Monthly totals of a metro area.", name = "metroSummary")
public class RestMetroSummary {

    @ApiField("Meals donated this month.")
    public int curMonthMealsDonated;

    @ApiField("Month.")
    public Date date;
}
