/*
 * Full user record: adds contact, address, donation share, fundraiser, alert count and privacy
 * setting to the compact user's fields.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

/**
 * Extends RestCompactUser for id, names and picture; Serializable through it.
 */
@Documented(description = "A user.", name = "user")
public class RestUser extends RestCompactUser {

    @ApiField("Email.")
    public String email;

    @ApiField("Address.")
    public RestAddress address;

    /**
     * A fraction, so 0.25 means a quarter of cash back is donated.
     */
    @ApiField("Share of cash back donated, 0 to 1.")
    public double donatePercent;

    @ApiField("Fundraiser joined.")
    public RestFundraiser fundraiser;

    @ApiField("Number of open alerts.")
    public int numAlerts;

    @ApiField("Privacy level, e.g. EVERYONE or FRIENDS.")
    public String privacyLevel;
}
