/*
 * Holds one row of a friends leaderboard: the friend's profile image, name, rank and meals
 * donated. The image type comes from the Google Play services People API. The rank and meal count
 * are Integer objects, so they stay null until set and can be unboxed only after that.
 */
package com.zaltavio.model;

import com.google.android.gms.plus.model.people.Person;

public class FriendsLeaderboard {
    private Person.Image friendIcon;
    private String friendName;
    private Integer friendRank;
    private Integer friendMealsDonated;

    public Person.Image getFriendIcon() {
        return friendIcon;
    }

    public void setFriendIcon(Person.Image friendIcon) {
        this.friendIcon = friendIcon;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public Integer getFriendRank() {
        return friendRank;
    }

    public void setFriendRank(Integer friendRank) {
        this.friendRank = friendRank;
    }

    public Integer getFriendMealsDonated() {
        return friendMealsDonated;
    }

    public void setFriendMealsDonated(Integer friendMealsDonated) {
        this.friendMealsDonated = friendMealsDonated;
    }
}
