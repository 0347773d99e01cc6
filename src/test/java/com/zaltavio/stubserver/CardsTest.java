/*
 * Tests the stub server's card endpoints. Adding a card checks the number and the expiry and
 * reports the card type and last four digits. Exactly one card is primary, and deleting removes a
 * card. Expiry years are built from the current calendar year, so the test keeps working as time
 * passes.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltavio.api.v2.model.RestCard;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class CardsTest extends ServerTest {
    /**
     * The offsets +1, +2 and -1 applied to this value keep each expiry in the future or the past
     * whatever the run date.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @Test
    public void addChecksTheNumberAndTheExpiry() {
        login("alice");
        RestCard card = ok(client.cardsAdd("5555555555554444", 12, year + 1));
        assertEquals(RestCard.CardType.MASTERCARD, card.cardType);
        assertEquals("4444", card.last4);
        assertFalse(card.primary);
        // Each refusal is a 400 naming the failing field. The spaced number is refused on its
        // number even though its digits are those of the accepted Visa number.
        fails(400, client.cardsAdd("4111111111111112", 12, year + 1), "cardNumber");
        fails(400, client.cardsAdd("4111 1111 1111 1111", 12, year + 1), "cardNumber");
        fails(400, client.cardsAdd("6011111111111117", 12, year + 1), "cardNumber");
        fails(400, client.cardsAdd("4111111111111111", 13, year + 1), "expirationMonth");
        fails(400, client.cardsAdd("4111111111111111", 12, year - 1), "expirationYear");
        // Only the Mastercard was added, so 2 hits means the account already held one card and
        // none of the refused cards were stored.
        assertEquals(2, ok(client.cardsList()).hits);
    }

    @Test
    public void oneCardIsPrimaryAndDeletedCardsAreGone() {
        login("alice");
        RestCard amex = ok(client.cardsAdd("378282246310005", 1, year + 2));
        assertEquals(RestCard.CardType.AMERICAN_EXPRESS, amex.cardType);
        assertTrue(ok(client.cardPrimary(amex.id)).primary);
        for (RestCard c : ok(client.cardsList()).results) {
            // After cardPrimary, the Amex is the only primary card in the list.
            assertEquals(c.id.equals(amex.id), c.primary);
        }
        assertTrue(ok(client.cardDelete(amex.id)));
        List<RestCard> left = ok(client.cardsList()).results;
        // After the primary is deleted, one card remains and it has become primary.
        assertEquals(1, left.size());
        assertTrue(left.get(0).primary);
        // Deleting an id the account cannot reach answers 404 rather than false.
        fails(404, client.cardDelete(2));
    }
}
