package com.zaltavio.util;

/**
 * Pairs display text with a flag. OffersHelper uses the flag to record whether a reward is active.
 */
public class StringBool {

    private String str;
    private Boolean bool;

    public String getStr() {
        return str;
    }
    public Boolean getBool(){ return bool; }

    public void setStr(String st){
        str = st;
    }

    /**
     * Package-private, so only code in com.zaltavio.util can create one.
     */
    StringBool(String str, Boolean bool) {
        this.str = str;
        this.bool = bool;
    }
}
