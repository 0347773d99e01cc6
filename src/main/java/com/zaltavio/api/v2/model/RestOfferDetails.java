/*
 * Holds an offer's schedule: whether it has one, its type, and variable rewards grouped under day
 * names.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.util.List;
import java.util.Map;

@Documented(description = "Details of an offer.", name = "offerDetails")
public class RestOfferDetails {

    /**
     * REWARD is the only schedule type this enum allows.
     */
    public enum OfferScheduleType {
        REWARD
    }

    @ApiField("Whether the offer has a schedule.")
    public boolean hasSchedule;

    @ApiField("Type of schedule.")
    public OfferScheduleType scheduleType;

    /**
     * Declared with its element type so the lists hold RestVariableReward objects.
     */
    @ApiField("Rewards by day name, in order.")
    public Map<String, List<RestVariableReward>> schedule;
}
