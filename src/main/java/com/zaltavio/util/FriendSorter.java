/*
 * Orders users alphabetically by first name, ignoring case, so names differing only in case
 * compare as equal.
 */
package com.zaltavio.util;

import com.zaltavio.api.v2.model.RestCompactUser;

import java.util.Comparator;

public class FriendSorter implements Comparator<RestCompactUser> {

    @Override
    public int compare(RestCompactUser lhs, RestCompactUser rhs) {
        return lhs.firstname.compareToIgnoreCase(rhs.firstname);
    }
}
