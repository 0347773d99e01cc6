/*
 * Card on file, holding its id, last four digits, brand and whether it is the primary card. It can
 * be filled from a JSON object sent by the server or through setters, and it is Serializable so it
 * can be passed whole. Payment builds one from its nested "card" object.
 */
package com.zaltavio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Card implements Serializable{
    static final long serialVersionUID = -1498415757858086740L;

    public enum CardType {
        AMEX,
        VISA,
        MASTERCARD
    }

    private Integer cardId;
    private String last4;
    /**
     * VISA is the default, so a card with no "cardType", or with a brand string that matches none
     * of the three checks below, reads as VISA.
     */
    private CardType cardType = CardType.VISA;
    private boolean primary;

    public Card() {}

    public Card(JSONObject jsonObject) {
        // Each key is optional; a missing key leaves its field at the default. A JSONException,
        // for example from a key whose value has the wrong type, stops parsing at that key: fields
        // read before it keep their values and the rest stay at their defaults.
        try {
            if (jsonObject.has("id")) {
                this.cardId = jsonObject.getInt("id");
            }
            if (jsonObject.has("last4")) {
                this.last4 = jsonObject.getString("last4");
            }
            if (jsonObject.has("isPrimary")) {
                this.primary = jsonObject.getBoolean("isPrimary");
            }

            if (jsonObject.has("cardType")) {
                String type = jsonObject.getString("cardType");

                if("VISA".equalsIgnoreCase(type)) {
                    this.cardType = CardType.VISA;
                } else if ("MASTERCARD".equalsIgnoreCase(type)) {
                    this.cardType = CardType.MASTERCARD;
                } else if("AMERICAN_EXPRESS".equalsIgnoreCase(type)) {
                    this.cardType = CardType.AMEX;
                }
            }


        } catch (JSONException je) {

        }

    }

    public void setCardId(Integer cardId) {
        this.cardId = cardId;
    }

    public Integer getCardId() {
        return cardId;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public String getLast4() {
        return last4;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isPrimary() {
        return primary;
    }
}
