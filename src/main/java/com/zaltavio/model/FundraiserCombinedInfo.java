/*
 * Merges a fundraiser and its cashback summary into one flat object, so a screen can read the
 * goal, the organizer and the cashback totals from a single place. The two-argument constructor
 * keeps both source objects and copies their fields into local copies, which the getters and
 * setters then use; later changes to the source objects are not seen. It also computes how far the
 * cashback has come toward the goal as a whole percentage.
 */
package com.zaltavio.model;

import com.zaltavio.api.v2.model.RestCompactUser;
import com.zaltavio.api.v2.model.RestFundraiser;
import com.zaltavio.api.v2.model.RestFundraiserSummary;
import com.zaltavio.api.v2.model.RestUrl;

import java.util.Date;

public class FundraiserCombinedInfo {
    /**
     * Leaves every field unset; callers fill it through the setters.
     */
    public FundraiserCombinedInfo() {super();}

    public FundraiserCombinedInfo(RestFundraiser fundraiser, RestFundraiserSummary summary) {
        this.fundraiser = fundraiser;
        this.summary = summary;

        // Copying happens only when both inputs are non-null. If either is null, the references
        // are still stored, but every copied field stays null, or 0.0 for the two cashback
        // doubles.
        if (fundraiser != null && summary != null) {
            fundraiserId = fundraiser.id;
            name = fundraiser.name;
            description = fundraiser.description;
            fundraiserCode = fundraiser.fundraiserCode;
            goalAmount = fundraiser.goalAmount;
            thumbnailUrl = fundraiser.thumbnailUrl;
            website = fundraiser.website;
            endDate = fundraiser.endDate;
            organizer = fundraiser.organizer;

            summaryId = summary.id;
            curMonthCashback = summary.curMonthCashback;
            totalCashback = summary.totalCashback;
            summaryDate = summary.date;
        }
    }

    /**
     * The source objects as passed in. Only the fundraiser has a getter, and the copied fields
     * below are what the other getters return.
     */
    private RestFundraiser fundraiser;
    private RestFundraiserSummary summary;

    public RestFundraiser getFundraiser() {
        return fundraiser;
    }

    /**
     * Returns the fundraiser completion as an integer percentage of the goal amount.
     * @return integer of completion percentage
     */
    public int getIntegerCompletionPercentage() {
        // Example: total 250 and goal 1000 give (250 / 1000) * 100 = 25. The cast truncates, so
        // 999 of 1000 gives 99, and a total past the goal, 1500 of 1000, gives 150 with no cap.
        int completionPercentage = 0;
        // The goal check avoids dividing by zero. A zero total returns 0 without dividing.
        // goalAmount is a Double and is unboxed here, so it must be set before this is called.
        if(0d != goalAmount && 0d != totalCashback) {
            completionPercentage = (int) ((getTotalCashback() / getGoalAmount().doubleValue()) * 100);
        }
        return completionPercentage;
    }

    private Integer fundraiserId;
    private String name;
    private String description;
    private String fundraiserCode;
    /**
     * Boxed, unlike the cashback totals, so it is null until it is copied or set.
     */
    private Double goalAmount;
    private RestUrl thumbnailUrl;
    private String website;
    private Date endDate;
    private RestCompactUser organizer;

    private Integer summaryId;
    /**
     * Primitive doubles, so they read as 0.0 when the summary was never copied.
     */
    private double curMonthCashback;
    private double totalCashback;
    private Date summaryDate;

    public Integer getFundraiserId() {
        return fundraiserId;
    }

    public void setFundraiserId(Integer fundraiserId) {
        this.fundraiserId = fundraiserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFundraiserCode() {
        return fundraiserCode;
    }

    public void setFundraiserCode(String fundraiserCode) {
        this.fundraiserCode = fundraiserCode;
    }

    public Double getGoalAmount() {
        return goalAmount;
    }

    public void setGoalAmount(Double goalAmount) {
        this.goalAmount = goalAmount;
    }

    public RestUrl getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(RestUrl thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public RestCompactUser getOrganizer() {
        return organizer;
    }

    public void setOrganizer(RestCompactUser organizer) {
        this.organizer = organizer;
    }

    public Integer getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Integer summaryId) {
        this.summaryId = summaryId;
    }

    public double getCurMonthCashback() {
        return curMonthCashback;
    }

    public void setCurMonthCashback(double curMonthCashback) {
        this.curMonthCashback = curMonthCashback;
    }

    public double getTotalCashback() {
        return totalCashback;
    }

    public void setTotalCashback(double totalCashback) {
        this.totalCashback = totalCashback;
    }

    public Date getSummaryDate() {
        return summaryDate;
    }

    public void setSummaryDate(Date summaryDate) {
        this.summaryDate = summaryDate;
    }
}
