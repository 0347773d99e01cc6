package com.zaltavio.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook sign-in service: the test account signed in on this device (its
 * token from the system property facebook.token; none = not signed in) and its friends from
 * the file named by facebook.friends (default stubs/facebook/friends.json). Posts and invites
 * are kept here for tests to read.
 */
public final class FacebookService {
    private static String accessToken = System.getProperty("facebook.token");
    private static final List<Post> posts = new ArrayList<Post>();
    private static final List<String> invited = new ArrayList<String>();

    public static class Friend {
        public final String id, name, photoUrl;

        Friend(String id, String name, String photoUrl) {
            this.id = id;
            this.name = name;
            this.photoUrl = photoUrl;
        }
    }

    public static class Post {
        public final String message, photoUrl;

        Post(String message, String photoUrl) {
            this.message = message;
            this.photoUrl = photoUrl;
        }
    }

    /** The signed-in account's access token, or null when no one is signed in. */
    public static synchronized String getAccessToken() {
        return accessToken;
    }

    public static synchronized void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * The signed-in account's friends, none when signed out. A photo URL starting with "/" is on
     * the API host (system property api.host).
     */
    public static List<Friend> getFriends() {
        List<Friend> friends = new ArrayList<Friend>();
        File file = new File(System.getProperty("facebook.friends", "stubs/facebook/friends.json"));
        if (getAccessToken() == null || !file.exists()) {
            return friends;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String photo = o.optString("picture", null);
                if (photo != null && photo.startsWith("/")) {
                    photo = System.getProperty("api.host", "https://api.rewards.example") + photo;
                }
                friends.add(new Friend(o.getString("id"), o.getString("name"), photo));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read " + file, e);
        }
        return friends;
    }

    /** Posts a story (message and photo) to the signed-in account; false when signed out. */
    public static synchronized boolean share(String message, String photoUrl) {
        return accessToken != null && posts.add(new Post(message, photoUrl));
    }

    /** Sends app invites to the given friend ids; false when signed out. */
    public static synchronized boolean invite(List<String> friendIds) {
        if (accessToken == null) {
            return false;
        }
        invited.addAll(friendIds);
        return true;
    }

    public static synchronized List<Post> getPosts() {
        return new ArrayList<Post>(posts);
    }

    public static synchronized List<String> getInvited() {
        return new ArrayList<String>(invited);
    }
}
