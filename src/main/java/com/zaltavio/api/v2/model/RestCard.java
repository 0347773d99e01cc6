/*
 * Model of a linked card as the API returns it.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "A linked card.", name = "card")
public class RestCard {

    /**
     * Only these three brands can be represented; any other brand needs a new constant.
     */
    public enum CardType {
        VISA, AMERICAN_EXPRESS, MASTERCARD
    }

    @ApiField("The id of the card.")
    public Integer id;

    /**
     * Kept as text, so leading zeros survive, as in "0042".
     */
    @ApiField("Last four digits.")
    public String last4;

    @ApiField("Whether this is the primary card.")
    public boolean primary;

    @ApiField("Card brand.")
    public CardType cardType;
}
