/*
 * Animates a TextView from 0% up to a cashback percent, one step every 30 ms through a Handler
 * bound to the constructing thread's Looper, and keeps going only while the view's tag still
 * matches that percent. Nothing is shown or scheduled when the business is closed.
 */
package com.zaltavio.util;

import android.os.Handler;
import android.widget.TextView;

public class CashBackTextCounter {

    TextView tv;
    int cashBackPercent;
    int counter = 0;
    Handler cbHandler;
    Runnable cashBackRunnable;
    public CashBackTextCounter(final TextView tv, final int cashBackPercent, boolean businessIsClosed){

        //Only iterate the cashback numbers if the business is open.
        if(!businessIsClosed) {
            this.tv = tv;
            this.cashBackPercent = cashBackPercent;
            cbHandler = new Handler();
            cashBackRunnable = new Runnable() {
                @Override
                public void run() {

                    //Count up only while the tag still holds this percent.
                    if (tv.getTag().toString().contentEquals(String.valueOf(cashBackPercent))) {
                        tv.setText(counter + "%");
                        counter++;
                        // counter is raised after it is shown, so a percent of 3 displays 0%, 1%,
                        // 2%, 3%, and then counter 4 ends the reposting.
                        if (counter <= cashBackPercent) {
                            cbHandler.postDelayed(this, 30);
                        }
                    } else {
                        //The tag may hold a decimal such as "10.0", so strip the ".0" before comparing.
                        String tvTag = tv.getTag().toString();

                        // For example, a tag of "10.0" becomes "10" and matches percent 10; any
                        // other tag posts nothing more, which stops the animation.
                        if(tvTag.endsWith(".0")){
                            tvTag = tvTag.substring(0,tvTag.length()-2);
                        }
                        if (tvTag.equalsIgnoreCase(String.valueOf(cashBackPercent))) {
                            tv.setText(counter + "%");
                            counter++;
                            if (counter <= cashBackPercent) {
                                cbHandler.postDelayed(this, 30);
                            }
                        }
                    }
                }
            };

            // The first frame runs on a later Handler turn, not inside the constructor.
            cbHandler.post(cashBackRunnable);
        }


    }
}
