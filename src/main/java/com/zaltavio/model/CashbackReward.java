/*
 * One business's cashback standing for a period, with its rank, the current cashback, a jackpot
 * amount, when it was added and the Business it concerns. Rewards builds a list of these from its
 * "rewards" array, one per element. Each key is read only if present, so missing values keep their
 * defaults.
 */
package com.zaltavio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CashbackReward implements Serializable{
    static final long serialVersionUID = 2763826342942565393L;

    private int rank;
    /**
     * Both amounts start at 0.0, so a missing key reads as zero rather than as absent.
     */
    private double currentCashback = 0.0;
    private double jackpotAmount = 0.0;
    private Business business;
    /**
     * Filled from the JSON key "dateAdded" and kept as the raw string; it is not parsed into a
     * date.
     */
    private String dataAdded;

    public CashbackReward() {}

    public CashbackReward(JSONObject jsonObject) {
        try {
            if (jsonObject.has("rank")) {
                this.rank = jsonObject.getInt("rank");
            }
            // The server key is "curCashback", not the field name.
            if (jsonObject.has("curCashback")) {
                this.currentCashback = jsonObject.getDouble("curCashback");
            }
            if (jsonObject.has("jackpotAmount")) {
                this.jackpotAmount = jsonObject.getDouble("jackpotAmount");
            }

            if (jsonObject.has("dateAdded")) {
                this.dataAdded = jsonObject.getString("dateAdded");
            }
            if (jsonObject.has("business")) {
                // The nested object is handed to Business to parse; the Business is built only
                // when the key exists, so the field stays null otherwise.
                this.business = new Business(jsonObject.getJSONObject("business"));
            }
        } catch (JSONException je) {
            // A type mismatch prints the trace and returns an object with only the keys read
            // before the failure filled in.
            je.printStackTrace();
        }
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setCurrentCashback(double currentCashback) {
        this.currentCashback = currentCashback;
    }

    public double getCurrentCashback() {
        return currentCashback;
    }

    public void setJackpotAmount(double jackpotAmount) {
        this.jackpotAmount = jackpotAmount;
    }

    public double getJackpotAmount() {
        return jackpotAmount;
    }

    public void setDataAdded(String dataAdded) {
        this.dataAdded = dataAdded;
    }

    public String getDataAdded() {
        return dataAdded;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public Business getBusiness() {
        return business;
    }
}
