/*
 * Data object for one cash reward given to a user, with its id, the date it was added, an amount
 * and a description.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.util.Date;

@Documented(description = "A cash reward that is given to the user.", name = "cashReward")
public class RestUserCashReward {

    @ApiField("The id of the reward")
    public Integer id;

    @ApiField("The date the reward was given")
    public Date dateAdded;

    /**
     * This is a primitive double, so it reads 0.0 when unset, while id and dateAdded stay null.
     */
    @ApiField("The amount of the reward")
    public double amount;

    @ApiField("The description of the reward")
    public String description;

}
