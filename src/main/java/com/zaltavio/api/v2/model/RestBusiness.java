/*
 * Venue model as the API returns it. Primitive fields (latitude, longitude, closed, bookmarked)
 * read as 0 or false when absent, while boxed and reference fields stay null, so callers must
 * check those for null.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.util.List;
import java.util.Map;

@Documented(description = "A venue.", name = "business")
public class RestBusiness {

    @ApiField("The id of the venue.")
    public Integer id;

    @ApiField("Name.")
    public String name;

    @ApiField("Description.")
    public String description;

    @ApiField("Phone number.")
    public String phone;

    @ApiField("Web site.")
    public String website;

    @ApiField("Link to the menu.")
    public RestUrl menuUrl;

    @ApiField("Thumbnail image.")
    public RestUrl thumbnailUrl;

    @ApiField("Yelp id.")
    public String yelpId;

    @ApiField("Address.")
    public RestAddress address;

    /**
     * Plain double, so a venue without coordinates reads as 0.0, 0.0 rather than null.
     */
    @ApiField("Latitude.")
    public double latitude;

    @ApiField("Longitude.")
    public double longitude;

    /**
     * Float, not Double: it travels as a float Intent extra.
     */
    @ApiField("Distance from the search location in miles.")
    public Float distance;

    @ApiField("Whether the venue is closed now.")
    public boolean closed;

    @ApiField("Whether the user bookmarked it.")
    public boolean bookmarked;

    /**
     * Boxed Double, so an absent value stays null and is distinct from 0.0.
     */
    @ApiField("Default cash back percent.")
    public Double defaultDiscount;

    /**
     * The length gives the level; for example, "$$" is level 2 of 4.
     */
    @ApiField("Price range, \"$\" to \"$$$$\".")
    public String priceRange;

    @ApiField("Main category.")
    public String primaryCategory;

    @ApiField("Rating.")
    public Double rating;

    /**
     * An array, while offers and rewards are Lists; any of them may be null when the answer omits
     * it.
     */
    @ApiField("Photos.")
    public RestMedia[] medias;

    @ApiField("Offers.")
    public List<RestOffer> offers;

    @ApiField("Cash back schedule.")
    public List<RestVariableReward> rewards;

    @ApiField("Cards accepted.")
    public String[] acceptedCards;

    @ApiField("Ambiance.")
    public String[] ambiance;

    @ApiField("Attire.")
    public String[] attire;

    @ApiField("Buzz words.")
    public String[] buzz;

    @ApiField("Features.")
    public String[] features;

    @ApiField("Meals served.")
    public String[] serves;

    /**
     * Keyed by lower case day name, such as "monday"; a day with no entry has no hours listed.
     */
    @ApiField("Opening hours by lower case day name.")
    public Map<String, String> simpleHours;
}
