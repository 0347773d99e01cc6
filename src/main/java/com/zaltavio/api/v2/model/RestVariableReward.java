/*
 * Data object for a variable reward a venue offers on a given day of the week. It extends RestBase
 * and holds the discount, its reward type and a start and end time.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "Represents a variable reward that has been offered by the venue.", name = "variableReward")
public class RestVariableReward extends RestBase {

    @ApiField("The id of the variable reward.")
    public Integer id;

    @ApiField("Day of week.")
    public String dayOfWeek;

    /**
     * This is a primitive boolean, so an unset value reads false. The Integer and Double fields
     * read null instead.
     */
    @ApiField("Whether or not this offer is currently active.")
    public boolean active;

    @ApiField("The discount you can expect.")
    public Double discount;

    @ApiField("The type of the reward value.")
    public RestOffer.OfferRewardType rewardType;

    @ApiField("The time this offer starts.")
    public Integer startsAt;

    @ApiField("The time this offer ends.")
    public Integer endsAt;
}
