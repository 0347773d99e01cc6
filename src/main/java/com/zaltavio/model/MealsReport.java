/*
 * Meal donation progress for a user: a goal count and its target date, a lifetime total, and the
 * count donated this month. The constructor reads each key only if present. Integers default to 0
 * and the date string to null.
 */
package com.zaltavio.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MealsReport implements Serializable {
    static final long serialVersionUID = 5605518972546066326L;

    private String goalDate;
    private int goal = 0;
    private int totalMeals = 0;
    private int mealsDonatedThisMonth = 0;

    public MealsReport() {}

    /**
     * Catches every Exception, not just JSONException. A null argument throws on the first has
     * call and yields a report with all defaults, and a bad value keeps the fields read before it.
     */
    public MealsReport(JSONObject jsonObject) {
        try {
            if (jsonObject.has("goal")) {
                this.goal = jsonObject.getInt("goal");
            }
            if (jsonObject.has("totalMeals")) {
                this.totalMeals = jsonObject.getInt("totalMeals");
            }
            if (jsonObject.has("mealsDonatedThisMonth")) {
                this.mealsDonatedThisMonth = jsonObject.getInt("mealsDonatedThisMonth");
            }
            if (jsonObject.has("goalDate")) {
                // Stored as the raw string; no date parsing is done.
                this.goalDate = jsonObject.getString("goalDate");
            }
        } catch (Exception je) {

        }
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    public int getGoal() {
        return goal;
    }

    public void setTotalMeals(int totalMeals) {
        this.totalMeals = totalMeals;
    }

    public int getTotalMeals() {
        return totalMeals;
    }

    public void setMealsDonatedThisMonth(int mealsDonatedThisMonth) {
        this.mealsDonatedThisMonth = mealsDonatedThisMonth;
    }

    public int getMealsDonatedThisMonth() {
        return mealsDonatedThisMonth;
    }

    public void setGoalDate(String goalDate) {
        this.goalDate = goalDate;
    }

    public String getGoalDate() {
        return goalDate;
    }
}
