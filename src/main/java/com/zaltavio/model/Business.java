/*
 * Builds a venue from a JSON object, copying id, name and thumbnail URL only when each key exists,
 * so absent keys leave null.
 */
package com.zaltavio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Venue named by a reward or transaction. Every key is optional.
 */
public class Business implements Serializable {
    /**
     * A fixed id keeps serialized instances readable across builds as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String thumbnailUrl;

    public Business(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("id")) {
            this.id = jsonObject.getString("id");
        }
        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }
        if (jsonObject.has("thumbnailUrl")) {
            this.thumbnailUrl = jsonObject.getString("thumbnailUrl");
        }
    }
}
