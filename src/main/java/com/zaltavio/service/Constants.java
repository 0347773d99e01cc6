/*
 * Gathers the app's fixed values in one final class: a debug flag, cookie and log tag names,
 * Activity request and result codes, analytics event and category labels, service endpoints and
 * identifiers, and preference key strings. Nothing here is computed or changed at run time.
 */
package com.zaltavio.service;

public final class Constants {
	/**
	 * Being a compile-time boolean constant, code guarded by if (Constants.DEBUG) is left out by
	 * the compiler while it is false.
	 */
	public static final boolean DEBUG = false;
	
    public static final int HEADER = 0x00;

    public static final String AUTH_COOKIE_NAME = "MOJO_AUTH";
    
    public static final String TAG = "MOGL";
    /**
     * Activity codes come back to the caller as plain ints, so a new code must differ from every
     * other one; the ints in this class are currently all distinct.
     */
    public static final int SEARCH_REQUEST_CODE = 1;
    public static final int SHOW_BUSINESS_REQUEST_CODE = 10;
    public static final int FACEBOOK_CONNECT_THROUGH_FRIENDSACTIVITY = 200;
    public static final int UPLOAD_PICTURE_REQUEST = 11;
    public static final int GO_HOME = 13;
    public static final int TRANSACTION_DONATION_RESULT = 205;
    
    public static final int SIGNUP_CANCELLED = 34;
    public static final int WELCOME_TOUR_SKIPPED_RESULT = 40;
    public static final int WELCOME_TOUR_SIGNUP_RESULT = 41;
    public static final int COOKIE_INVALIDATED_RESULT = 50;
    public static final int SETTINGS_REQUEST = 51;

    public static final int SIGNUP_REQUEST_CODE = 33;

    public static final String GA_TRACKER_ID = "YOUR_GA_TRACKER_ID";
	public static final int GA_TRACKING_INTERVAL = 20;
	
	/**
	 * Each EVENT_ label is a distinct string, as are the four CATEGORY_ labels below.
	 */
	public static final String EVENT_HELP_VIEW = "Help View";
	public static final String EVENT_FAQ_VIEW = "FAQ View";
	public static final String EVENT_WELCOME_TOUR_VIEW = "Welcome Tour View";
	public static final String EVENT_WELCOME_TOUR_RESULT = "Welcome Tour Result";
	public static final String EVENT_INVITE_VIEW = "Invite View";
	public static final String EVENT_INVITE_SENT = "Invite Sent";

	public static final String EVENT_SIGNUP_VIEW = "Signup View";
	public static final String EVENT_SIGNUP = "Signup";
	public static final String EVENT_LOGIN = "Login";
	public static final String EVENT_BUSINESS_VIEW = "Business View";
	public static final String EVENT_BUSINESS_SEARCH = "Business Search";
	public static final String EVENT_BUSINESS_SEARCH_VIEW_CHANGED = "Business Search View Changed";
	public static final String EVENT_BUSINESS_PHOTOS_VIEW = "Business Photos View";
	public static final String EVENT_BUSINESS_FILTER = "Search Filtered";
	public static final String EVENT_PROFILE_VIEW = "Profile View";
	public static final String EVENT_FACEBOOK_INVITES_SENT = "Facebook Invites Sent";
	public static final String EVENT_CONTACTS_INVITE_VIEW = "Contacts Invite View";
	public static final String EVENT_FACEBOOK_INVITE_VIEW = "Facebook Invite View";
	public static final String EVENT_MEALS_VIEW = "Meals View";
	public static final String EVENT_JACKPOTS_VIEW = "Jackpots View";
	public static final String EVENT_FWB_VIEW = "Friends with Benefits View";
	public static final String EVENT_FRIENDS_PENDING_VIEW = "Friends Pending View";
	public static final String EVENT_SETTINGS_VIEW = "Settings View";
	public static final String EVENT_EMAIL_VIEW = "Email Settings View";
	public static final String EVENT_SHARING_VIEW = "Sharing Settings View";
	public static final String EVENT_ACCOUNT_VIEW = "Account Info View";
	public static final String EVENT_PAYMENTS_VIEW = "Payments View";
	public static final String EVENT_EARNINGS_VIEW = "Earnings View";
	public static final String EVENT_CARDS_VIEW = "Cards View";
	public static final String EVENT_CARD_ADD_VIEW = "Card Add View";
	public static final String EVENT_CARD_ADDED = "Card Added";
	
	public static final String CATEGORY_HELP = "Help";
	public static final String CATEGORY_SETTINGS = "Settings";
	public static final String CATEGORY_BUSINESS = "Business";
	public static final String CATEGORY_PROFILE = "Profile";
	
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String PUSH_NOTIFICATION_SENDER = "developer@service.example";
	
	/**
	 * The URL has the https scheme and no trailing slash, so a path joined to it needs its own
	 * leading slash.
	 */
	public static final String MOBILE_SERVER_URL = "https://www.service.example";
	
	public static final String PREFERENCES_KEY = "MoglPreferences";

	/**
	 * A key string that is changed no longer matches any value stored under the old text.
	 */
	public static final String FIRST_RUN_KEY = "FirstRunV2";
	public static final String REGISTRATION_ID_KEY = "PushNotificationRegistrationId";
	public static final String REGISTRATION_ENABLED_KEY = "PushNotificationRegistrationEnabled";
	public static final String WELCOME_TOUR_RESULT_KEY = "WelcomeTourResult";
	public static final String SCREEN_HEIGHT = "ScreenHeight";
	public static final String SCREEN_WIDTH = "ScreenWidth";
	public static final String HEADER_HEIGHT = "HeaderHeight";
	
	public static final String SHOW_FUNDRAISER_OPTION = "showFundraiserOption";
	
	/**
	 * Being a boxed Integer rather than int, this is not a compile-time constant, so callers read
	 * the value 25 from this class at run time instead of inlining it.
	 */
	public static final Integer SEARCH_DEFAULT_NUM_RESULTS = 25;
	
	// Activity request codes
	public static final int FB_LOGIN_REQUEST = 1301;
	public static final int FB_FRIEND_PICK_REQUEST = 1302;
	public static final int FB_START_FRIEND_PICKER_REQUEST = 1303;
	
	/**
	 * These three continue the 1301 block without a gap, ending at 1306, so none collides with the
	 * request codes above them.
	 */
	public static final int FB_LOGIN_SUCCESS = 1304;
	public static final int FB_FRIEND_PICK_SUCCESS = 1305;
	public static final int FB_SHARING_ENABLE = 1306;
	

}
