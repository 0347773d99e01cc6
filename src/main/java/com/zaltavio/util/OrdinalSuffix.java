/*
 * Appends the English ordinal suffix to a number.
 */
package com.zaltavio.util;

public class OrdinalSuffix {
    public String getPlaceSuffix(int place) {

        int lastDigit = place % 10;
        int lastTwoDigits = place % 100;

        // The last-two-digits checks keep 11, 12 and 13 on "th": 21 gives "21st", but 112 gives
        // "112th".
        if (lastDigit == 1 && lastTwoDigits != 11) {
            return place + "st";
        }
        if (lastDigit == 2 && lastTwoDigits != 12) {
            return place + "nd";
        }
        if (lastDigit == 3 && lastTwoDigits != 13) {
            return place + "rd";
        }
        return place + "th";
    }
}
