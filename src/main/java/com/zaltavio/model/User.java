/*
 * Holds one account's profile, earnings counters, sharing and notification preferences, and two
 * lists of other users. The JSON constructor fills these from a server object, reading each key
 * only when it is present, so absent keys keep their zero, false or null defaults. Earnings and
 * meal counts come from a nested userTxSummary object, and the post code comes from a nested
 * address object. Plain setters and getters let the rest of the app read or overwrite each value
 * afterwards. Identity for equals and hashCode rests on the numeric id alone, so users parsed
 * separately still match in collections.
 */
package com.zaltavio.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so a User travels together with its friend lists; no field is transient, so every
 * value, password included, is part of the serialized form.
 */
public class User implements Serializable {
    /**
     * Fixed so that a serialized User stays readable after the class changes; changing it makes
     * previously serialized instances fail to load.
     */
    static final long serialVersionUID = 7322887561321803442L;

    private String email;
    private String firstName;
    private String lastName;
    /**
     * Only setPassword assigns this; neither constructor does, so it stays null until a caller
     * sets it.
     */
    private String password;
    /**
     * Plain int, so it is 0 until the JSON or setUserId supplies an id; equals and hashCode depend
     * on it.
     */
    private int userId;
    private String postCode;
    private String thumbnailUrl;
    /**
     * Amount fields hold values exactly as getDouble parsed them; the class does no rounding or
     * currency handling of its own.
     */
    private double currentCashback;
    private double totalCashback;
    private double jackpotAmount;
    private double totalJackpotAmount;
    private double friendsAmount;
    private double totalFriendsAmount;
    private double moneyEarned;
    private int curNumMeals;
    private int totalMeals;
    private int numJackpotsWon;
    /**
     * Kept as the raw string received; null when the JSON lacks privacyLevel.
     */
    private String privacyLevel;
    private boolean shareCashback;
    private boolean shareJackpot;
    private boolean cashbackPurchasesEmail;
    private boolean cashbackJackpotEmail;
    private boolean vipRewardsEmail;
    private boolean newFwbEmail;
    private boolean friendRequestEmail;
    private boolean receiveNewsletterEmail;
    private boolean weeklyStatsEmail;
    private boolean venueFeedbackEmail;
    private boolean newVenueNearYouEmail;
    private boolean cashbackPushNotification;
    private boolean jackpotSlipPushNotification;
    private boolean newVenuesPushNotification;
    /**
     * Filled from the JSON key referralCode, not refCode.
     */
    private String refCode;


    /**
     * Both lists start empty in each constructor and are never filled from JSON here; callers
     * populate them or replace them through the setters.
     */
    private List<User> friendsWithBenefits;
    private List<User> pendingFriendsWithBenefits;

    /**
     * Numbers start at zero and both lists start empty, so a User is usable before any data
     * arrives; strings stay null and flags stay false.
     */
    public User() {
        currentCashback = 0.00;
        totalCashback = 0.00;
        jackpotAmount = 0.00;
        totalJackpotAmount = 0.00;
        friendsAmount = 0.00;
        totalFriendsAmount = 0.00;
        moneyEarned = 0.00;
        curNumMeals = 0;
        totalMeals = 0;
        numJackpotsWon = 0;
        friendsWithBenefits = new ArrayList<User>();
        pendingFriendsWithBenefits = new ArrayList<User>();
    }

    /**
     * The defaults are set first, the same as in the no-argument constructor, so any key that is
     * missing or skipped after an error leaves a zero, false, null or empty value. jsonObject must
     * not be null, since calling has on null throws NullPointerException.
     */
    public User(JSONObject jsonObject) {
        currentCashback = 0.00;
        totalCashback = 0.00;
        jackpotAmount = 0.00;
        totalJackpotAmount = 0.00;
        friendsAmount = 0.00;
        totalFriendsAmount = 0.00;
        moneyEarned = 0.00;
        curNumMeals = 0;
        totalMeals = 0;
        numJackpotsWon = 0;
        friendsWithBenefits = new ArrayList<User>();
        pendingFriendsWithBenefits = new ArrayList<User>();

        // All reads share one try block. The first JSONException, for example a userId that is not
        // numeric, stops parsing at that point: keys read earlier keep their values and every
        // later key keeps its default.
        try {
            if (jsonObject.has("userId")) {
                userId = jsonObject.getInt("userId");
            }
            if (jsonObject.has("email")) {
                email = jsonObject.getString("email");
            }
            if (jsonObject.has("referralCode")) {
                refCode = jsonObject.getString("referralCode");
            }
            if (jsonObject.has("firstName")) {
                firstName = jsonObject.getString("firstName");
            }
            if (jsonObject.has("lastName")) {
                lastName = jsonObject.getString("lastName");
            }
            if (jsonObject.has("thumbnailUrl")) {
                thumbnailUrl = jsonObject.getString("thumbnailUrl");
            }
            // The post code is nested as address.zipCode; an address object without zipCode throws
            // and ends parsing here, so none of the preference flags below get read.
            if (jsonObject.has("address")) {
                JSONObject addressJson = jsonObject.getJSONObject("address");
                setPostCode(addressJson.getString("zipCode"));
            }
            // Earnings and meal counts live in the nested userTxSummary object; its keys
            // moglAmount and totalMoglAmount feed the two jackpot fields.
            if (jsonObject.has("userTxSummary")) {
                JSONObject userTxJson = jsonObject.getJSONObject("userTxSummary");
                if (userTxJson.has("curCashback")) {
                    currentCashback = userTxJson.getDouble("curCashback");
                }
                if (userTxJson.has("totalCashback")) {
                    totalCashback = userTxJson.getDouble("totalCashback");
                }
                if (userTxJson.has("moglAmount")) {
                    jackpotAmount = userTxJson.getDouble("moglAmount");
                }
                if (userTxJson.has("totalMoglAmount")) {
                    totalJackpotAmount = userTxJson.getDouble("totalMoglAmount");
                }
                if (userTxJson.has("friendsAmount")) {
                    friendsAmount = userTxJson.getDouble("friendsAmount");
                }
                if (userTxJson.has("totalFriendsAmount")) {
                    totalFriendsAmount = userTxJson.getDouble("totalFriendsAmount");
                }
                if (userTxJson.has("moneyEarned")) {
                    moneyEarned = userTxJson.getDouble("moneyEarned");
                }
                if (userTxJson.has("curNumMeals")) {
                    curNumMeals = userTxJson.getInt("curNumMeals");
                }
                if (userTxJson.has("totalMeals")) {
                    totalMeals = userTxJson.getInt("totalMeals");
                }
                if (userTxJson.has("numJackpotsWon")) {
                    numJackpotsWon = userTxJson.getInt("numJackpotsWon");
                }
            }

            if (jsonObject.has("privacyLevel")) {
                privacyLevel = jsonObject.getString("privacyLevel");
            }
            if (jsonObject.has("shareCashback")) {
                shareCashback = jsonObject.getBoolean("shareCashback");
            }
            if (jsonObject.has("shareJackpot")) {
                shareJackpot = jsonObject.getBoolean("shareJackpot");
            }

            if (jsonObject.has("cashbackPurchasesEmail")) {
                cashbackPurchasesEmail = jsonObject.getBoolean("cashbackPurchasesEmail");
            }
            if (jsonObject.has("cashbackJackpotEmail")) {
                cashbackJackpotEmail = jsonObject.getBoolean("cashbackJackpotEmail");
            }
            if (jsonObject.has("vipRewardsEmail")) {
                vipRewardsEmail = jsonObject.getBoolean("vipRewardsEmail");
            }
            if (jsonObject.has("newFwbEmail")) {
                newFwbEmail = jsonObject.getBoolean("newFwbEmail");
            }
            if (jsonObject.has("friendRequestEmail")) {
                friendRequestEmail = jsonObject.getBoolean("friendRequestEmail");
            }
            if (jsonObject.has("receiveNewsletterEmail")) {
                receiveNewsletterEmail = jsonObject.getBoolean("receiveNewsletterEmail");
            }
            if (jsonObject.has("weeklyStatsEmail")) {
                weeklyStatsEmail = jsonObject.getBoolean("weeklyStatsEmail");
            }
            if (jsonObject.has("venueFeedbackEmail")) {
                venueFeedbackEmail = jsonObject.getBoolean("venueFeedbackEmail");
            }
            if (jsonObject.has("newVenueNearYouEmail")) {
                newVenueNearYouEmail = jsonObject.getBoolean("newVenueNearYouEmail");
            }

            // These two keys are read after venueFeedbackEmail and newVenueNearYouEmail, so when
            // both spellings are present the later ones win: venueFeedbackEmail true with
            // feedbackRequestEmail false leaves the field false.
            if (jsonObject.has("feedbackRequestEmail")) {
                Log.d("MOGL", "feedbackRequestEmail yep");
                venueFeedbackEmail = jsonObject.getBoolean("feedbackRequestEmail");
            }
            if (jsonObject.has("newVenuesEmail")) {
                Log.d("MOGL", "newVenuesEmail yep");
                newVenueNearYouEmail = jsonObject.getBoolean("newVenuesEmail");
            }


            if (jsonObject.has("cashbackPushNotification")) {
                cashbackPushNotification = jsonObject.getBoolean("cashbackPushNotification");
            }
            if (jsonObject.has("jackpotSlipPushNotification")) {
                jackpotSlipPushNotification = jsonObject.getBoolean("jackpotSlipPushNotification");
            }
            if (jsonObject.has("newVenuesPushNotification")) {
                newVenuesPushNotification = jsonObject.getBoolean("newVenuesPushNotification");
            }

        } catch (JSONException je) {
            // The error is only logged; the object is still constructed with whatever was read
            // before the failure, and callers get no signal that parsing stopped early.
            Log.d("MOGL", "Error parsing JSON: " + je.getMessage());
        }
    }

    /**
     * Takes a boxed Integer that is unboxed into the int field, so passing null throws
     * NullPointerException.
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Boxes the int field, so the result is never null; it is 0 when no id was set.
     */
    public Integer getUserId() {
        return userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setCurrentCashback(double currentCashback) {
        this.currentCashback = currentCashback;
    }

    public double getCurrentCashback() {
        return currentCashback;
    }

    public void setTotalCashback(double totalCashback) {
        this.totalCashback = totalCashback;
    }

    public double getTotalCashback() {
        return totalCashback;
    }

    public void setJackpotAmount(double jackpotAmount) {
        this.jackpotAmount = jackpotAmount;
    }

    public double getJackpotAmount() {
        return jackpotAmount;
    }

    public void setTotalJackpotAmount(double totalJackpotAmount) {
        this.totalJackpotAmount = totalJackpotAmount;
    }

    public double getTotalJackpotAmount() {
        return totalJackpotAmount;
    }

    public void setFriendsAmount(double friendsAmount) {
        this.friendsAmount = friendsAmount;
    }

    public double getFriendsAmount() {
        return friendsAmount;
    }

    public void setTotalFriendsAmount(double totalFriendsAmount) {
        this.totalFriendsAmount = totalFriendsAmount;
    }

    public double getTotalFriendsAmount() {
        return totalFriendsAmount;
    }

    public void setMoneyEarned(double moneyEarned) {
        this.moneyEarned = moneyEarned;
    }

    public double getMoneyEarned() {
        return moneyEarned;
    }

    public void setCurNumMeals(int curNumMeals) {
        this.curNumMeals = curNumMeals;
    }

    public int getCurNumMeals() {
        return curNumMeals;
    }

    public void setTotalMeals(int totalMeals) {
        this.totalMeals = totalMeals;
    }

    public int getTotalMeals() {
        return totalMeals;
    }

    public void setNumJackpotsWon(int numJackpotsWon) {
        this.numJackpotsWon = numJackpotsWon;
    }

    public int getNumJackpotsWon() {
        return numJackpotsWon;
    }

    public void setPrivacyLevel(String privacyLevel) {
        this.privacyLevel = privacyLevel;
    }

    public String getPrivacyLevel() {
        return privacyLevel;
    }

    public void setShareCashback(boolean shareCashback) {
        this.shareCashback = shareCashback;
    }

    public boolean isShareCashback() {
        return shareCashback;
    }

    public void setShareJackpot(boolean shareJackpot) {
        this.shareJackpot = shareJackpot;
    }

    public boolean isShareJackpot() {
        return shareJackpot;
    }

    public void setCashbackPurchasesEmail(boolean cashbackPurchasesEmail) {
        this.cashbackPurchasesEmail = cashbackPurchasesEmail;
    }

    public boolean isCashbackPurchasesEmail() {
        return cashbackPurchasesEmail;
    }

    public void setCashbackJackpotEmail(boolean cashbackJackpotEmail) {
        this.cashbackJackpotEmail = cashbackJackpotEmail;
    }

    public boolean isCashbackJackpotEmail() {
        return cashbackJackpotEmail;
    }

    public void setVipRewardsEmail(boolean vipRewardsEmail) {
        this.vipRewardsEmail = vipRewardsEmail;
    }

    public boolean isVipRewardsEmail() {
        return vipRewardsEmail;
    }

    public void setNewFwbEmail(boolean newFwbEmail) {
        this.newFwbEmail = newFwbEmail;
    }

    public boolean isNewFwbEmail() {
        return newFwbEmail;
    }

    public void setFriendRequestEmail(boolean friendRequestEmail) {
        this.friendRequestEmail = friendRequestEmail;
    }

    public boolean isFriendRequestEmail() {
        return friendRequestEmail;
    }

    public void setReceiveNewsletterEmail(boolean receiveNewsletterEmail) {
        this.receiveNewsletterEmail = receiveNewsletterEmail;
    }

    public boolean isReceiveNewsletterEmail() {
        return receiveNewsletterEmail;
    }

    public void setWeeklyStatsEmail(boolean weeklyStatsEmail) {
        this.weeklyStatsEmail = weeklyStatsEmail;
    }

    public boolean isWeeklyStatsEmail() {
        return weeklyStatsEmail;
    }

    public void setVenueFeedbackEmail(boolean venueFeedbackEmail) {
        this.venueFeedbackEmail = venueFeedbackEmail;
    }

    public boolean isVenueFeedbackEmail() {
        return venueFeedbackEmail;
    }

    public void setNewVenueNearYouEmail(boolean newVenueNearYouEmail) {
        this.newVenueNearYouEmail = newVenueNearYouEmail;
    }

    public boolean isNewVenueNearYouEmail() {
        return newVenueNearYouEmail;
    }

    public boolean isCashbackPushNotification() {
        return cashbackPushNotification;
    }

    public void setCashbackPushNotification(boolean cashbackPushNotification) {
        this.cashbackPushNotification = cashbackPushNotification;
    }

    public boolean isJackpotSlipPushNotification() {
        return jackpotSlipPushNotification;
    }

    public void setJackpotSlipPushNotification(boolean jackpotSlipPushNotification) {
        this.jackpotSlipPushNotification = jackpotSlipPushNotification;
    }

    public boolean isNewVenuesPushNotification() {
        return newVenuesPushNotification;
    }

    public void setNewVenuesPushNotification(boolean newVenuesPushNotification) {
        this.newVenuesPushNotification = newVenuesPushNotification;
    }

    /**
     * Stores the given list reference itself, so later changes made through the caller's list show
     * up here; passing null leaves the field null.
     */
    public void setFriendsWithBenefits(List<User> friendsWithBenefits) {
        this.friendsWithBenefits = friendsWithBenefits;
    }

    /**
     * Returns the live list, so adding to or removing from it changes this user directly.
     */
    public List<User> getFriendsWithBenefits() {
        return friendsWithBenefits;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setRefCode(String refCode) {
        this.refCode = refCode;
    }

    public String getRefCode() {
        return refCode;
    }

    /**
     * Two users are equal exactly when their ids match, and every other field is ignored. Any two
     * users whose id was never set both hold 0 and therefore compare equal. hashCode follows the id.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null && object instanceof User)
        {
            User u = (User)object;
            // getUserId returns an Integer that is unboxed for the comparison with an int, so the
            // values are compared rather than the object references.
            sameSame = u.getUserId() == this.userId;
        }

        return sameSame;
    }

    @Override
    public int hashCode() {
        // Equal users share an id, so returning the id keeps hashCode consistent with equals; a
        // user with id 42 hashes to 42.
        return userId;
    }

    /**
     * Stores the reference as given, like setFriendsWithBenefits.
     */
    public void setPendingFriendsWithBenefits(List<User> pendingFriendsWithBenefits) {
        this.pendingFriendsWithBenefits = pendingFriendsWithBenefits;
    }

    /**
     * Returns the live list, so changes made through it affect this user.
     */
    public List<User> getPendingFriendsWithBenefits() {
        return pendingFriendsWithBenefits;
    }
}
