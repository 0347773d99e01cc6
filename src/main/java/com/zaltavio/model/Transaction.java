/*
 * A single purchase with its amount, the cashback it earned, when it was added and processed, and
 * the Business where it happened. It is filled from server JSON, reading each key only when
 * present, or through setters, and it is Serializable.
 */
package com.zaltavio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Serializable{
    static final long serialVersionUID = 5062302062007883062L;

    /**
     * Both amounts are primitive doubles, so absent keys read as 0.0, and a zero cashback looks
     * the same as no cashback value.
     */
    private double amount;
    private double cashbackAmount;
    private String dateAdded;
    /**
     * Null until the JSON carries "dateProcessed"; both dates stay as the server's raw strings.
     */
    private String dateProcessed;
    private Business business;

    public Transaction() {}

    public Transaction(JSONObject jsonObject) {
        // Keys are read in order, and a JSONException is swallowed silently. For example, an
        // "amount" that is not a number leaves every field at its default, while a bad "business"
        // value keeps the amounts and dates already read.
        try {
            if (jsonObject.has("amount")) {
                this.amount = jsonObject.getDouble("amount");
            }
            if (jsonObject.has("cashbackAmount")) {
                this.cashbackAmount = jsonObject.getDouble("cashbackAmount");
            }
            if (jsonObject.has("dateAdded")) {
                this.dateAdded = jsonObject.getString("dateAdded");
            }
            if (jsonObject.has("dateProcessed")) {
                this.dateProcessed = jsonObject.getString("dateProcessed");
            }
            if (jsonObject.has("business")) {
                // Parsing of the nested object is handed to Business.
                this.business = new Business(jsonObject.getJSONObject("business"));
            }
        } catch (JSONException je) {

        }
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public void setCashbackAmount(double cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public double getCashbackAmount() {
        return cashbackAmount;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateProcessed(String dateProcessed) {
        this.dateProcessed = dateProcessed;
    }

    public String getDateProcessed() {
        return dateProcessed;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public Business getBusiness() {
        return business;
    }
}
