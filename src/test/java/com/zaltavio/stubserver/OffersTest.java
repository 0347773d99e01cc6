/*
 * Checks that activating an offer links it for the logged-in user only, that activating it twice
 * answers the same, and that an unknown offer gives 404.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaltavio.api.v2.model.RestOffer;

import org.junit.Test;

public class OffersTest extends ServerTest {

    private RestOffer offer12() {
        // Relies on the second offer of venue 1 being the one with id 12, which is the id
        // activated below.
        return ok(client.venueLookup("1")).offers.get(1);
    }

    @Test
    public void activatingLinksTheOfferForThatUserOnly() {
        login("alice");
        assertNull(offer12().link);
        assertEquals("active", ok(client.activateOffer("alice@example.com", 12)).status);
        assertEquals("active", ok(client.activateOffer("alice@example.com", 12)).status);
        assertEquals("active", offer12().link.status);
        fails(404, client.activateOffer("alice@example.com", 99));
        login("bob");
        assertNull(offer12().link);
    }
}
