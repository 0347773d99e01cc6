/*
 * Smallest form of a user, used where other models refer to one, such as a friendship, an
 * organizer or a venue total.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.io.Serializable;

/**
 * Serializable, as RestUser, its subclass, is.
 */
@Documented(description = "The public part of a user.", name = "compactUser")
public class RestCompactUser implements Serializable {

    @ApiField("The id of the user.")
    public Integer id;

    @ApiField("First name.")
    public String firstname;

    @ApiField("Last name.")
    public String lastname;

    /**
     * May be null; callers check it before loading the image, as ProfileActivity does.
     */
    @ApiField("Profile picture.")
    public RestUrl thumbnailUrl;
}
