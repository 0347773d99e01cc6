/*
 * Fundraiser model: identity, join code and goal, plus the nested organizer and running totals.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, as RestUser carries it.
 */
@Documented(description = "A fundraiser.", name = "fundraiser")
public class RestFundraiser implements Serializable {

    @ApiField("The id of the fundraiser.")
    public Integer id;

    @ApiField("Name.")
    public String name;

    @ApiField("Description.")
    public String description;

    @ApiField("Code to join it.")
    public String fundraiserCode;

    /**
     * Boxed, so a fundraiser without a goal keeps null rather than 0.
     */
    @ApiField("Goal amount.")
    public Double goalAmount;

    @ApiField("Image.")
    public RestUrl thumbnailUrl;

    @ApiField("Web site.")
    public String website;

    /**
     * A java.util.Date, so it holds the time of day as well as the day.
     */
    @ApiField("End date.")
    public Date endDate;

    @ApiField("Organizer.")
    public RestCompactUser organizer;

    @ApiField("Totals.")
    public RestFundraiserSummary fundraiserSummary;
}
