/*
 * Cashback rewards for one month, as a list of CashbackReward entries parsed in the server's
 * order. Both constructors create the list first, so getCashbackRewards is non-null unless
 * setCashbackRewards is given null.
 */
package com.zaltavio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rewards implements Serializable{
    static final long serialVersionUID = -7281031839403767561L;

    private String month;
    private List<CashbackReward> cashbackRewards;

    public Rewards() {
        this.cashbackRewards = new ArrayList<CashbackReward>();
    }

    public Rewards(JSONObject jsonObject) {
        try {
            // Created inside the try before any read. This way a failure still leaves an empty,
            // usable list rather than null.
            this.cashbackRewards = new ArrayList<CashbackReward>();

            if (jsonObject.has("month")) {
                this.month = jsonObject.getString("month");
            }

            if (jsonObject.has("rewards")) {
                JSONArray rewards = jsonObject.getJSONArray("rewards");
                for (int i = 0; i < rewards.length(); i++) {
                    // Each element must be a JSON object. A non-object element throws, which ends
                    // the loop and keeps the rewards already added.
                    this.cashbackRewards.add(new CashbackReward(rewards.getJSONObject(i)));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return month;
    }

    public void setCashbackRewards(List<CashbackReward> cashbackRewards) {
        // Stores the caller's list itself, so later changes the caller makes to that list show
        // through the getter.
        this.cashbackRewards = cashbackRewards;
    }

    public List<CashbackReward> getCashbackRewards() {
        return cashbackRewards;
    }
}
