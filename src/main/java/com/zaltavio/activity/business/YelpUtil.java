/*
 * Builds a Yelp business-page address by adding the given id to the site's fixed /biz/ path.
 */
package com.zaltavio.activity.business;

public class YelpUtil
{
        public String makeYelpUrlString(String yelpId)
        {
                return "https://www.yelp.com/biz/" + yelpId;
        }
}
