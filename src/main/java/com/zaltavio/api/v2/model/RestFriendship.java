/*
 * Wraps the other user of a friendship; ProfileActivity compares friend.id against the shown user.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "A friendship.", name = "friendship")
public class RestFriendship {

    @ApiField("The friend.")
    public RestCompactUser friend;
}
