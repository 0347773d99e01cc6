/*
 * Describes one venue offer as public fields: its id, two flags, fine print, nested details, the
 * user's activation link and a reward given as a type plus a value.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "An offer of a venue.", name = "offer")
public class RestOffer {

    /**
     * Says which kind of value rewardValue holds.
     */
    public enum OfferRewardType {
        FIXED, PERCENT
    }

    @ApiField("The id of the offer.")
    public Integer id;

    @ApiField("Whether this is the basic offer.")
    public boolean basic;

    @ApiField("Whether the user must activate it.")
    public boolean requiresActivation;

    @ApiField("Fine print.")
    public String finePrint;

    @ApiField("Details.")
    public RestOfferDetails details;

    @ApiField("The user's activation, if any.")
    public RestOfferLink link;

    @ApiField("Type of the reward value.")
    public OfferRewardType rewardType;

    @ApiField("Reward value.")
    public Double rewardValue;
}
