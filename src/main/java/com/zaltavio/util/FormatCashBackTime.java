/*
 * Turns a 24-hour time written as an HHMM integer into 12-hour text with an am or pm suffix.
 */
package com.zaltavio.util;

public class FormatCashBackTime {

    String timeSuffix;
    int time;

    public String formatCashBackTime(int time){

        if(time >= 1200) {
            timeSuffix = " pm";
            if (time >= 1300) {
                time -= 1200;
            }
        }
        else{
            //Times in the hour after midnight are shown as 12
            if(time >= 0 && time < 100)
                time += 1200;
            timeSuffix = " am";
        }
        String formatTime = String.valueOf(time);
        // For example, 1530 becomes 330, giving hour "3" and minutes "30", so "3:30 pm"; 15
        // becomes 1215, so "12:15 am".
        String hour = formatTime.substring(0, formatTime.length() - 2);
        String lastTwoDigits = formatTime.substring(formatTime.length() - 2, formatTime.length());

        return new StringBuilder().append(hour).append(":").append(lastTwoDigits).toString() + timeSuffix;
    }

}
