/*
 * Holds one friend row for an invite list: id, name and photo URL are fixed at construction, while
 * checked starts false and changes only through its setter.
 */
package com.zaltavio.model;

/**
 * A Facebook friend offered for an invite: id, name, photo URL and whether the user ticked them.
 */
public class FBFriendData {
    private final String id;
    private final String name;
    private final String photoUrl;
    /**
     * Changes in place, so every holder of this object sees the same choice.
     */
    private boolean checked;

    public FBFriendData(String id, String name, String photoUrl) {
        this.id = id;
        this.name = name;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
