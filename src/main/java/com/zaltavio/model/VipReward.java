/*
 * Describes one VIP reward: its display text, the cashback needed to unlock it and the user's VIP
 * earnings so far. The JSON constructor reads those values and derives how much more must be
 * earned and whether the reward is already unlocked. The setters change fields without redoing
 * that derivation.
 */
package com.zaltavio.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VipReward implements Game {
    static final long serialVersionUID = -9174809350478410058L;

    private String text;
    /**
     * Starts empty and is never read from JSON; only setExpirationDate changes it.
     */
    private String expirationDate;
    private double unlockAmount;
    private double userVipEarnings;
    private double earningsNeeded;
    private boolean unlocked;

    public VipReward() {
        expirationDate = "";
        unlockAmount = 0.0;
        userVipEarnings = 0.0;
        earningsNeeded = 0.0;
        unlocked = false;
    }

    public VipReward(JSONObject jsonObject) {
        expirationDate = "";
        unlockAmount = 0.0;
        userVipEarnings = 0.0;
        earningsNeeded = 0.0;
        unlocked = false;

        try {
            if (jsonObject.has("display")) {
                text = jsonObject.getString("display");
            }
            if (jsonObject.has("unlockCashback")) {
                unlockAmount = jsonObject.getDouble("unlockCashback");
            }
            if (jsonObject.has("userVipEarnings")) {
                userVipEarnings = jsonObject.getDouble("userVipEarnings");
            }

            // Derived once here. With unlockCashback 50.0 and userVipEarnings 30.0, earningsNeeded
            // is 20.0. With earnings of 50.0 or more it is 0.0 and the reward counts as unlocked;
            // equal values take the else branch.
            if (unlockAmount > userVipEarnings) {
                earningsNeeded = unlockAmount - userVipEarnings;
            } else {
                earningsNeeded = 0.0;
                unlocked = true;
            }
        } catch (JSONException je) {
            // A non-numeric value skips the derivation above, leaving earningsNeeded at 0.0 and
            // unlocked false even when nothing has been earned.
            Log.e("MOGL", "Error serializing vip reward from JSON: " + je.getMessage());
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Setting unlockAmount or userVipEarnings here does not update earningsNeeded or unlocked;
     * callers must set those as well.
     */
    public void setUnlockAmount(double unlockAmount) {
        this.unlockAmount = unlockAmount;
    }

    public double getUnlockAmount() {
        return unlockAmount;
    }

    public void setUserVipEarnings(double userVipEarnings) {
        this.userVipEarnings = userVipEarnings;
    }

    public double getUserVipEarnings() {
        return userVipEarnings;
    }

    public void setEarningsNeeded(double earningsNeeded) {
        this.earningsNeeded = earningsNeeded;
    }

    public double getEarningsNeeded() {
        return earningsNeeded;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isUnlocked() {
        return unlocked;
    }
}
