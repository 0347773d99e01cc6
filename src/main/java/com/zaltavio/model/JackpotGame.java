/*
 * Monthly jackpot game parsed from server JSON: the month, the three prize tiers, the days left,
 * and a leaderboard of users with their current cashback. The scalar keys are optional, but the
 * constructor requires a "leaderboard" array. Leaderboard order is kept in the users list, so
 * index 0 is the first entry.
 */
package com.zaltavio.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JackpotGame implements Game{
    static final long serialVersionUID = -4907081107178817483L;

    /**
     * Starts as an empty list, so getUsers returns a list even when parsing fails early; only
     * setUsers can replace it, including with null.
     */
    private List<User> users = new ArrayList<User>();
    private String month;
    /**
     * Set only from the first leaderboard entry, not from a top-level key. It stays 0.0 when that
     * entry has no "jackpotAmount" or the leaderboard is empty.
     */
    private double jackpotAmount;
    private double jackpotAmountFirst;
    private double jackpotAmountSecond;
    private double jackpotAmountThird;
    private int daysLeftToWin;

    public JackpotGame() {}

    public JackpotGame(JSONObject jsonObject) {
        try {
            if (jsonObject.has("month")) {
                this.month = jsonObject.getString("month");
            }
            if (jsonObject.has("jackpotAmountFirst")) {
                this.jackpotAmountFirst = jsonObject.getDouble("jackpotAmountFirst");
            }
            if (jsonObject.has("jackpotAmountSecond")) {
                this.jackpotAmountSecond = jsonObject.getDouble("jackpotAmountSecond");
            }
            if (jsonObject.has("jackpotAmountThird")) {
                this.jackpotAmountThird = jsonObject.getDouble("jackpotAmountThird");
            }
            if (jsonObject.has("daysLeftToWin")) {
                this.daysLeftToWin = jsonObject.getInt("daysLeftToWin");
            }
            // getJSONArray throws if "leaderboard" is missing. The exception goes to the empty
            // catch below, so the game keeps its scalars and an empty users list.
            JSONArray leaderboard = jsonObject.getJSONArray("leaderboard");
            for(int i = 0; i < leaderboard.length(); i++) {
                // Each entry must hold a "user" object and a "curCashback" number. If the third
                // entry lacks one of them, the loop stops there and the users list keeps only the
                // first two.
                User user = new User(leaderboard.getJSONObject(i).getJSONObject("user"));
                user.setCurrentCashback(leaderboard.getJSONObject(i).getDouble("curCashback"));
                this.users.add(user);
                // The i == 0 check means later entries' jackpot values are ignored even when they
                // are present.
                if(leaderboard.getJSONObject(i).has("jackpotAmount") && i == 0) {
                    this.jackpotAmount = leaderboard.getJSONObject(i).getDouble("jackpotAmount");
                }

            }
        } catch (JSONException je) {

        }
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonth() {
        return month;
    }

    public void setJackpotAmount(double jackpotAmount) {
        this.jackpotAmount = jackpotAmount;
    }

    public double getJackpotAmount() {
        return jackpotAmount;
    }

    public void setJackpotAmountFirst(double jackpotAmountFirst) {
        this.jackpotAmountFirst = jackpotAmountFirst;
    }

    public double getJackpotAmountFirst() {
        return jackpotAmountFirst;
    }

    public void setJackpotAmountSecond(double jackpotAmountSecond) {
        this.jackpotAmountSecond = jackpotAmountSecond;
    }

    public double getJackpotAmountSecond() {
        return jackpotAmountSecond;
    }

    public void setJackpotAmountThird(double jackpotAmountThird) {
        this.jackpotAmountThird = jackpotAmountThird;
    }

    public double getJackpotAmountThird() {
        return jackpotAmountThird;
    }

    public int getDaysLeftToWin() {
        return daysLeftToWin;
    }

    public void setDaysLeftToWin(int daysLeftToWin) {
        this.daysLeftToWin = daysLeftToWin;
    }
}
