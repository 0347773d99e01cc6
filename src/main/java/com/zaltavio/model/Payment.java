/*
 * One payment made with a card: the amount, the date paid as a raw string, whether it is still
 * pending, and the Card used. It is built from server JSON by reading each key only when present,
 * or through setters.
 */
package com.zaltavio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment implements Serializable{
    static final long serialVersionUID = -8485739127374103155L;

    private String datePayed;
    private double amount;
    private Card card;
    /**
     * False unless the JSON holds "pending"; a missing key reads as settled.
     */
    private boolean pending;

    public Payment() {}

    public Payment(JSONObject jsonObject) {
        try {
            if (jsonObject.has("amount")) {
                this.amount = jsonObject.getDouble("amount");
            }

            // The server key is spelled "datePayed" and must match exactly.
            if (jsonObject.has("datePayed")) {
                this.datePayed = jsonObject.getString("datePayed");
            }

            if (jsonObject.has("pending")) {
                this.pending = jsonObject.getBoolean("pending");
            }
            if (jsonObject.has("card")) {
                // Card handles its own parse errors inside its constructor. A "card" value that is
                // not an object still throws here and is caught below.
                this.card = new Card(jsonObject.getJSONObject("card"));
            }
        } catch (JSONException je) {
            // The trace is printed and the partly filled payment is returned; fields after the
            // failing key keep their defaults.
            je.printStackTrace();
        }
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public void setDatePayed(String datePayed) {
        this.datePayed = datePayed;
    }

    public String getDatePayed() {
        return datePayed;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }


}
