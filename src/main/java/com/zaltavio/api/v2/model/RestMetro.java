/*
 * Metro area model that tracks progress toward closing its meal gap.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "A metro area.", name = "metro")
public class RestMetro {

    @ApiField("Name.")
    public String name;

    @ApiField("Image.")
    public RestUrl imageUrl;

    /**
     * A fraction, so 0.4 means 40 percent; multiply by 100 before showing it as a percent.
     */
    @ApiField("Meal gap filled, as a fraction.")
    public double gapPercent;

    @ApiField("Members needed to close the gap.")
    public Integer gapMembersNeeded;
}
