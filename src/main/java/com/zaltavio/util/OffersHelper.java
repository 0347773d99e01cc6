package com.zaltavio.util;

import com.zaltavio.api.v2.model.RestOffer;
import com.zaltavio.api.v2.model.RestOfferDetails;
import com.zaltavio.api.v2.model.RestVariableReward;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OffersHelper {

    /**
     * Returns "All Day" for a basic offer with no schedule. Otherwise it returns the end time of
     * the last active reward, or "" when none is active.
     */
    public String getOfferTimeTextString(RestOffer restOffer){

        String offersTime;
        //A basic offer without a schedule runs all day
        if(!restOffer.details.hasSchedule && restOffer.basic){
            offersTime = "All Day";
        }
        else{
            offersTime = getEndingTimeForOfferFromMap(restOffer.details);
        }

        return offersTime;

    }

    /**
     * Same as getOfferTimeTextString, except that every non-basic offer shows "Terms" whatever its
     * schedule.
     */
    public String getOfferTimeTextStringForMainActivity(RestOffer restOffer){
        String offersTime;
        //A basic offer without a schedule runs all day
        if(!restOffer.details.hasSchedule && restOffer.basic){
            offersTime = "All Day";
        }
        else if(!restOffer.basic) {
            offersTime = "Terms";
        }
        else{
            offersTime = getEndingTimeForOfferFromMap(restOffer.details);
        }
        return offersTime;
    }

    /**
     * Builds one line per reward scheduled for today's weekday, for example "9:00 am  -  5:00 pm
     * --> 10%", each paired with that reward's active flag.
     */
    public ArrayList<StringBool> getRewardScheduleString(RestOfferDetails restOfferDetails){

        ArrayList<StringBool> schedule = new ArrayList<>();

        Calendar c = Calendar.getInstance();
        Date today = c.getTime();
        // Locale.ENGLISH keeps the weekday name the same on every device language, so it can be
        // compared with the schedule keys.
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.ENGLISH);

        String strDate = format.format(today.getTime());

        for(Object obj: restOfferDetails.schedule.entrySet()){
            Map.Entry mapEntry = (Map.Entry)obj;

            //Only take the schedule that is relative to this day and format it onto a list string.
            if(mapEntry.getKey().equals(strDate) || mapEntry.getKey().toString().equalsIgnoreCase(strDate)){

                // Each schedule value must be a list of RestVariableReward, or the loop below
                // throws ClassCastException.
                List<RestVariableReward> vr = (List)mapEntry.getValue();

                for(RestVariableReward restVarRew : vr)
                {
                    Double d = restVarRew.discount;
                    String discount = d.toString();

                    // Whole discounts print without the decimal, so 10.0 becomes "10", while 7.5
                    // stays "7.5".
                    if(discount.endsWith(".0")){
                        discount = discount.substring(0, discount.length()-2);
                    }

                    String dollarOrPercent = "";

                    String pm = "";

                    // FIXED puts "$" in front of the number and PERCENT puts "%" after it. Any
                    // other type prints the bare number.
                    if(RestOffer.OfferRewardType.FIXED == restVarRew.rewardType)
                        dollarOrPercent = "$";
                    if(RestOffer.OfferRewardType.PERCENT == restVarRew.rewardType)
                        pm = "%";

                    //Format the dollar or percent sign together with the number
                    StringBuilder totalPercentString = new StringBuilder(dollarOrPercent).append(discount).append(pm);

                    //Format Everything together
                    StringBuilder sb = new StringBuilder(getPresentableTimeStringFromOffer(restVarRew.startsAt)).append("  -  ").append(getPresentableTimeStringFromOffer(restVarRew.endsAt)).append(" --> ").append(totalPercentString.toString());

                    //Keep whether this reward is active with its text
                    StringBool strBool = new StringBool(sb.toString(), restVarRew.active);

                    schedule.add(strBool);
                }

            }
        }
        return schedule;
    }

    private String getEndingTimeForOfferFromMap( RestOfferDetails restOfferDetails){

        String timeText = "";
        // Which reward counts as "last" depends on the map's iteration order across all days.
        for(Object obj: restOfferDetails.schedule.entrySet()){
            Map.Entry mapEntry = (Map.Entry)obj;
            List<RestVariableReward> vr = (List)mapEntry.getValue();

            for(RestVariableReward restVariableReward: vr){

                //Keep the end time of the last active reward
               if(restVariableReward.active)
                    timeText = new FormatCashBackTime().formatCashBackTime(restVariableReward.endsAt);
            }
        }
        return  timeText;
    }

    /**
     * Formats the offer's reward value. For example, 5.0 FIXED gives "$5", 12.5 PERCENT gives
     * "12.5%", and other types give just the number.
     */
    public String getOfferString(RestOffer selectedRO){

        Double d = selectedRO.rewardValue;
        String discount = d.toString();

        if(discount.endsWith(".0")){
            discount = discount.substring(0, discount.length()-2);
        }

        String dollarOrPercent = "";

        String pm = "";

        if(RestOffer.OfferRewardType.FIXED == selectedRO.rewardType)
            dollarOrPercent = "$";
        if(RestOffer.OfferRewardType.PERCENT == selectedRO.rewardType)
            pm = "%";

        //Format the dollar or percent sign together with the number
        StringBuilder totalPercentString = new StringBuilder(dollarOrPercent).append(discount).append(pm);

        return totalPercentString.toString();


    }

    /**
     * Turns a 24-hour HHMM int into 12-hour text. For example, 0 gives "Midnight", 930 gives "9:30
     * am", 1200 gives "12:00 pm", and 1330 gives "1:30 pm".
     */
    private String getPresentableTimeStringFromOffer(Integer time){
        String timeString;
        String rightTwoDigits = "";
        String pmam = " am";

        // At least three digits, so that times before 1:00 have an hour part ("030").
        String str = String.format("%03d", time);


        //The minutes are the last two digits
        if(str.length() > 2){

            rightTwoDigits = str.substring(str.length() - 2);
        }
        else {
            rightTwoDigits = str;
        }

        //0 is shown as Midnight
        if(time == 0)
            timeString = new StringBuilder("Midnight").toString();
        else {
            //Take off the no. of minutes from the total no.
            String digitsWithoutMinutes = str.substring(0, str.length() - 2);

            //I need an int value for the logic in the if statement
            Integer hour = Integer.parseInt(digitsWithoutMinutes);

            //Convert the hour to the 12-hour clock
            if (hour > 12) {
                // Only hours 13 to 23 drop 12, so hour 12 stays "12" for noon.
                digitsWithoutMinutes = Integer.valueOf((hour - 12)).toString();
            } else if (hour == 0) {
                digitsWithoutMinutes = "12";
            }

            StringBuilder strBuilder = new StringBuilder(digitsWithoutMinutes);
            strBuilder.append(":").append(rightTwoDigits);

            //Setting am or pm
            if (time >= 1200)
                pmam = " pm";

            strBuilder.append(pmam);
            timeString = strBuilder.toString();
        }
        return timeString.toString();
    }
}
