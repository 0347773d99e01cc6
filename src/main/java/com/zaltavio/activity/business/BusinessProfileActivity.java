/*
 * Shows one business's profile. On each resume it fetches the business by the id passed in the
 * launching intent. It then fills a scrolling page with the photo strip, offers, contact actions,
 * price range, quotes, details, accepted cards, features and hours. The details task's always hook
 * starts two more requests, which fill the monthly jackpot amounts and the top three users.
 * Bookmark and offer-activation taps start their own requests, and a bookmark change reloads the
 * whole page. Touch handlers on the horizontal photo strip add photos lazily, one per touch, and
 * snap the strip to whole image widths. The shared business field stays null until the first
 * successful load, and many handlers read it.
 */
package com.zaltavio.activity.business;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestBusinessTxSummary;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestCollectionItem;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestOffer;
import com.zaltavio.api.v2.model.RestOfferDetails;
import com.zaltavio.api.v2.model.RestOfferLink;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.OffersHelper;
import com.zaltavio.util.StarRatings;
import com.zaltavio.util.StringBool;
import com.zaltavio.widget.UnicodeTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * View references are bound once in onCreate. Each details load replaces business, isBookmarked
 * and the contact click listeners, and it clears and rebuilds the dynamic containers. Because
 * onResume reloads every time, the same views are filled again and again, so every container that
 * gets children is emptied first.
 */
@SuppressWarnings("deprecation")
public class BusinessProfileActivity extends MoglFragmentActivity {

	private LinearLayout llBusinessImages;
	private LinearLayout ll_offers_holder;
    private LinearLayout llHappyHourContainer;
    private LinearLayout llFeaturesContainer;
    private LinearLayout llCardsContainer;
    private LinearLayout llCardsList;
    private LinearLayout llHoursContainer;
    private LinearLayout llBuzzContainer;
    private LinearLayout llBuzzHolder;
    private LinearLayout llBusinessDetailsHolder;
    private LinearLayout llBusinessFeaturesHolder;
    private LinearLayout llBusinessHoursHolder;
    private LinearLayout llServesContainer;
    private LinearLayout llAttireContainer;
    private LinearLayout llAmbianceContainer;
    private LinearLayout llNoiseLevelContainer;
    private LinearLayout lllBusinessStars;
    
	private ImageView btnMenu;
	private ImageView btnBookmark;
	private ImageView btnPhone;
	private ImageView btnDirections;
	private ImageView imgBlackGradient;
	private ImageView imgBusinessStars;
	private ImageView imgJackpotFirstPlaceUserImage;
	private ImageView imgJackpotSecondPlaceUserImage;
	private ImageView imgJackpotThirdPlaceUserImage;
	
	private TextView tvMenu;
	private TextView business_cashBack_time2;
	private TextView business_cashBack2;
	private TextView tvFinePrint;
	private TextView tvBookmark;
	private TextView tvBusinessName;
	private TextView tvBusinessAddress;
	private TextView tvBusinessCityStateZip;
	private TextView tvBusinessPhone;
	private TextView tvBusinessWebsite;
	private TextView tvBusinessDistance;
	private TextView tvBusinessCategory;
	private TextView tvBusinessDescription;
	private TextView tvGreenDollars;
	private TextView tvGrayDollars;

	private TextView tvJackpotMonth;
	private TextView tvJackpotFirstPlaceUserName;
	private TextView tvJackpotSecondPlaceUserName;
	private TextView tvJackpotThirdPlaceUserName;
	private TextView tvJackpotFirst;
	private TextView tvJackpotSecond;
	private TextView tvJackpotThird;
	

	/**
	 * Down and up triangle glyphs used as the caret of each offer row. A row's caret text is
	 * compared with these two strings to decide whether the row is currently collapsed or
	 * expanded.
	 */
	private String unicodeTextViewStringDown = new String("\u25BC");
	private String unicodeTextViewStringUp = new String("\u25B2");
	/**
	 * Holds the glyph most recently set on any caret. It is shared by all rows, so it reflects
	 * only the last change and not the state of each row.
	 */
	private String whichUnicodeSymbol = new String();
	
	private Button btnTop10;
	private Button btnSomeRestrictions2;
	private Button btnViewCalendar;
	private Button btnSomeRestrictionsOrActivate;

	private UnicodeTextView uTv;

	/**
	 * Distance formatter. onCreate caps it at two fraction digits, so 1.234 is shown as 1.23.
	 */
	private NumberFormat formatter = NumberFormat.getNumberInstance(); 
	private Time currentTime;

	private ScrollView svScroller;
	private HorizontalScrollView hsc;
	private ScrollListener scrollListener;
	private GestureDetector scrollDetector;
	private BusinessImageGradientLayoutListener busImageGradientLayoutListener;

	private View.OnClickListener getDirectionsClickListener;
	private View.OnClickListener callBusinessClickListener;

	private Context context;

	private String serves;
	private String token;
	private String businessId;
	
    /**
     * Pixel and pixel-per-second limits used when deciding whether a touch on the photo strip was
     * a horizontal fling.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Boxed so it can stay null when the launching intent carries no distance extra.
     */
    private Float distance;

    private Rect buzzBounds;
    /**
     * Replaced with llBuzzHolder's hit rectangle whenever the quotes container is laid out again.
     */
    private Rect scrollerBounds = new Rect();

    /**
     * Photo size in pixels. Each photo is screen-wide, and imageHeight is screenWidth / 1.3
     * truncated to an int, so a 1080-pixel-wide screen gives 830.
     */
    private int screenWidth;
    private int imageHeight;

    private RestBusinessTxSummary bizTxSummary;
    private RestBusiness business;
    private ExtendedMoglClient client;

    /**
     * Null until the first details load, then a copy of the server's bookmarked flag. The bookmark
     * button refuses to act while it is null.
     */
    private Boolean isBookmarked = null;

    /**
     * Index of the photo the strip was moved to by the last fling. It is clamped to the range 0 to
     * child count minus 1.
     */
    private int mActiveFeature = 0;

    /**
     * Schedule lines for the calendar dialog. Each details load clears the list, and each
     * non-activation offer then replaces it.
     */
    private ArrayList<StringBool> offersForCalendarPopup = new ArrayList<>();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Without this extra, businessId stays null and that null is passed to every request.
        if(getIntent().hasExtra("businessId")){
            businessId = getIntent().getStringExtra("businessId");
        }

        // Read only when present. The success handler checks the same extra again before
        // formatting the value.
        if(getIntent().hasExtra("distance")){
            distance = getIntent().getFloatExtra("distance", 0);
        }
        
        Boolean isBusinessClosed = getIntent().getBooleanExtra("isBusinessClosed", false);
        
        setContentView(R.layout.business_profile_activity);
        
        imgBusinessStars = (ImageView) findViewById(R.id.imgBusinessStars);
        
        // The shared API client. Every request made on this page goes through it.
        client = (ExtendedMoglClient) MOGLService.getClient();
        svScroller = (ScrollView) findViewById(R.id.svScroller);
        hsc = (HorizontalScrollView) findViewById(R.id.hsc);
        
        llBusinessImages = (LinearLayout) findViewById(R.id.llBusinessImages);
        ll_offers_holder = (LinearLayout) findViewById(R.id.ll_offers_holder);
        imgBlackGradient = (ImageView) findViewById(R.id.black_gradient);
        tvBusinessName = (TextView) findViewById(R.id.tvBusinessName);
        tvBusinessAddress = (TextView) findViewById(R.id.tv_business_address);
        tvBusinessCityStateZip = (TextView) findViewById(R.id.tv_business_city_state_zip);
        tvBusinessPhone = (TextView) findViewById(R.id.tv_business_phone);
        tvBusinessWebsite = (TextView) findViewById(R.id.tv_business_website);
        tvGreenDollars = (TextView) findViewById(R.id.tv_green_dollars);
        tvGrayDollars = (TextView) findViewById(R.id.tv_gray_dollars);
        tvBusinessCategory = (TextView) findViewById(R.id.tv_business_category);
        tvBusinessDistance = (TextView) findViewById(R.id.tv_business_distance);
        tvBusinessDescription = (TextView) findViewById(R.id.tv_business_description);
        tvBookmark = (TextView) findViewById(R.id.tvBookmark);
        tvMenu = (TextView) findViewById(R.id.tvMenu);

        btnMenu = (ImageView) findViewById(R.id.btnMenu);
        btnBookmark = (ImageView) findViewById(R.id.btnBookmark);
        btnPhone = (ImageView) findViewById(R.id.btnPhone);
        btnDirections = (ImageView) findViewById(R.id.btnDirections);

        tvJackpotMonth = (TextView) findViewById(R.id.jackpot_month);
        imgJackpotFirstPlaceUserImage = (ImageView) findViewById(R.id.jackpot_first_place_user_image);
        imgJackpotSecondPlaceUserImage = (ImageView) findViewById(R.id.jackpot_second_place_user_image);
        imgJackpotThirdPlaceUserImage = (ImageView) findViewById(R.id.jackpot_third_place_user_image);
        tvJackpotFirstPlaceUserName = (TextView) findViewById(R.id.jackpot_first_place_user_name);
        tvJackpotSecondPlaceUserName = (TextView) findViewById(R.id.jackpot_second_place_user_name);
        tvJackpotThirdPlaceUserName = (TextView) findViewById(R.id.jackpot_third_place_user_name);
        tvJackpotFirst = (TextView) findViewById(R.id.jackpot_first_place_amount);
        tvJackpotSecond = (TextView) findViewById(R.id.jackpot_second_place_amount);
        tvJackpotThird = (TextView) findViewById(R.id.jackpot_third_place_amount);
        btnTop10 = (Button) findViewById(R.id.btnTop10);
        llHappyHourContainer = (LinearLayout) findViewById(R.id.business_details_happy_hour_container);
        llFeaturesContainer = (LinearLayout) findViewById(R.id.business_features_container);
        llBusinessDetailsHolder = (LinearLayout) findViewById(R.id.llBusinessDetailsHolder);
        llBusinessFeaturesHolder = (LinearLayout) findViewById(R.id.llBusinessFeaturesHolder);
        llCardsContainer = (LinearLayout) findViewById(R.id.business_cards_container);
        llCardsList = (LinearLayout) findViewById(R.id.ll_cards_list);
        llBuzzContainer = (LinearLayout) findViewById(R.id.ll_business_buzz_container);
        llBuzzHolder = (LinearLayout) findViewById(R.id.llBuzzHolder);
        llHoursContainer = (LinearLayout) findViewById(R.id.business_hours_container);
        llBusinessHoursHolder = (LinearLayout) findViewById(R.id.llBusinessHoursHolder);
        
        currentTime = new Time();
        currentTime.setToNow();
        // %B formats the full month name of the device's current time, so the title reads as the
        // month followed by "Jackpot".
        tvJackpotMonth.setText(currentTime.format("%B") + " Jackpot");
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // For example, a screen width of 1080 gives an image height of 830.
        imageHeight = (int)(screenWidth / 1.3);
       
        scrollListener = new ScrollListener();
        // Two detectors are used. This one only observes the vertical scroller, while the photo
        // strip is driven by the ImageSwipeGestureDetector.
        scrollDetector = new GestureDetector(context, scrollListener);  
        GestureDetector imageSwipeDetector = new GestureDetector(new ImageSwipeGestureDetector());

    	hsc.setOnTouchListener(new OnTouchListener() {        
    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	        // The swipe detector's onDown always returns true, so every ACTION_DOWN is
    	        // consumed here. A completed fling also ends handling here. The snap below runs
    	        // only for up or cancel events that the detector didn't claim.
    	        boolean res = imageSwipeDetector.onTouchEvent(event);

    	        if (res) {
    	            return true;
    	        }

            	// snap to the nearest image when the touch ends
            	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
    	            int scrollX = v.getScrollX();
    	            int featureWidth = v.getMeasuredWidth();
    	            // Rounds to the nearest whole image. With 1080-pixel images, scrollX 1500
    	            // gives (1500 + 540) / 1080 = 1, so the strip settles at 1080. scrollX 500
    	            // gives 0. This snap leaves mActiveFeature unchanged, because only flings
    	            // update it.
    	            int activeImage = ((scrollX + (featureWidth/2))/featureWidth);
    	            int scrollTo = activeImage*featureWidth;
    	            ((HorizontalScrollView) v).smoothScrollTo(scrollTo, 0);
    	            return true;
    	        } else {
    	            return false;
    	        }
    	    }
    	});        
    	
    	svScroller.setVerticalScrollBarEnabled(false);
        svScroller.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector only watches these events. Returning false lets the ScrollView
                // scroll as usual.
                scrollDetector.onTouchEvent(event);
                return false;
            }
        });
    
        llBuzzContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A fresh rectangle is taken on each layout change, so the stored bounds follow
                // the quotes holder after it is rebuilt.
                scrollerBounds = new Rect();
                llBuzzHolder.getHitRect(scrollerBounds);
            }
        });
        

        formatter.setMaximumFractionDigits(2);
        // Placeholder drawable shown by the inherited image fetcher while a photo or an avatar is
        // downloading.
        mImageFetcher.setLoadingImage(R.drawable.white_transparent);


        
        btnBookmark.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		// Checks run in a fixed order. First comes the login token, then whether a details
        		// load has set isBookmarked. Only then does the tap choose remove or add, based on
        		// the current state.
        		if (client.getAccessToken(context) != null) {
        			if (isBookmarked != null) {
        				if (isBookmarked) {
        					new RemoveVenueBookmarkAsyncTask().execute();
        				} else {
        					new AddVenueBookmarkAsyncTask().execute();
        				}
        			} else {
        		          Toast.makeText(context, "Business data is still loading, please try again shortly", Toast.LENGTH_SHORT).show();
        			}
        		} else {
        			Toast.makeText(context, "You must be logged in to Bookmark a business", Toast.LENGTH_SHORT).show();
        		}
        	}
        });
        
        // Clears the avatar backgrounds. GetUserVenueTotalsAsyncTask later paints each filled slot
        // white.
        imgJackpotFirstPlaceUserImage.setBackgroundDrawable(null);
        imgJackpotSecondPlaceUserImage.setBackgroundDrawable(null);
        imgJackpotThirdPlaceUserImage.setBackgroundDrawable(null);
        
        trackPageView("Business");


    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Runs on every resume, including the first one after onCreate, so coming back to the page
    	// refreshes it. The thread-pool executor lets this task run alongside the other tasks
    	// instead of waiting on the serial executor.
    	new GetBusinessDetailsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
    
    /**
     * Reads business, so it needs a completed details load before it is used.
     */
    public void startYelpWebView(View view) {
        Intent intent = new Intent(this, YelpWebViewActivity.class);
        intent.putExtra("url", new YelpUtil().makeYelpUrlString(business.yelpId));
        startActivity(intent);
    }

    /**
     * One-shot global layout listener that stretches the gradient overlay to the measured height
     * of the photo strip.
     */
    public class BusinessImageGradientLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	    
        private HorizontalScrollView hsc;
	    private ImageView gradient;
	    
		public BusinessImageGradientLayoutListener(HorizontalScrollView hsc, ImageView gradient) {
			this.hsc = hsc;
			this.gradient = gradient;
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    public void onGlobalLayout() {
	        // The listener removes itself only after a pass in which the gradient exists, so the
	        // resize runs once per registration. Each details load registers a new one.
	        if (gradient != null) {
	        	
	        	int imageHeight = hsc.getHeight();
	        	gradient.getLayoutParams().height = imageHeight;
		    	gradient.setLayoutParams(gradient.getLayoutParams());

	            gradient.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
	    }
	}
 
    /**
     * Gesture callbacks for the vertical scroller. Every callback that returns a value returns
     * false, and none of them changes a view.
     */
    public class ScrollListener implements OnGestureListener {

		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
            Rect scrollBounds = new Rect();
            svScroller.getDrawingRect(scrollBounds);

            int[] svScrollerLocation = { (int) llBuzzHolder.getX(), (int) llBuzzHolder.getY() };
			
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}

    }

    /**
     * Drives the photo strip. Each touch-down appends at most one more photo, and each qualifying
     * horizontal fling moves the strip by one image.
     */
    public class ImageSwipeGestureDetector extends SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
        	
    		// Expects the strip's single child to be the LinearLayout that holds the photo views.
    		LinearLayout ll = (LinearLayout) hsc.getChildAt(0);
        	
        	// once the business has loaded, add the next business image, one per touch, until all are shown
        	if (business != null && business.medias.length > ll.getChildCount()) {

        		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
            			screenWidth, imageHeight);
            	ImageView image = new ImageView(context);
            	image.setScaleType(ScaleType.CENTER_CROP);
            	image.setLayoutParams(llParams);
            	ll.addView(image);
            	
            	// The index is child count minus one, which is the view just added. With one photo
            	// showing, the first touch adds medias[1] and the next adds medias[2], until every
            	// media entry has a view. Until business is loaded, nothing is added.
            	mImageFetcher.loadImage(business.medias[ll.getChildCount()-1].mediumUrl.toString(), image, false);

        	}
        	

        	// Returning true makes the strip's touch listener treat every ACTION_DOWN as handled.
        	return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	
            // right to left swipe
        	if  (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        		LinearLayout ll = (LinearLayout) hsc.getChildAt(0);
        		
                int featureWidth = hsc.getMeasuredWidth();
                // Steps forward but never past the last child. With 3 photos, index 0 becomes 1
                // and the strip scrolls to 1 × the strip width, while index 2 stays at 2.
                mActiveFeature = (mActiveFeature < (ll.getChildCount() - 1)) ? mActiveFeature + 1 :ll.getChildCount() -1;
                int scrollTo = mActiveFeature*featureWidth;

                hsc.smoothScrollTo(scrollTo, 0);
                return true;
            }
            // left to right swipe
            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                int featureWidth = hsc.getMeasuredWidth();
                // Steps back but never below 0, so a rightward fling on the first photo scrolls to
                // 0 again.
                mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
                int scrollTo = mActiveFeature*featureWidth;
                hsc.smoothScrollTo(scrollTo, 0);
                return true;
            }
            
            return false;
        }

    }
    
	/**
	 * Loads the business by businessId and rebuilds every section of the page from the response.
	 */
	public class GetBusinessDetailsAsyncTask extends ClientTask<RestBusiness> {

        @Override
        public void always() {
            super.always();
            // Scrolls the page down by 35% of the photo height, for example 0.35 × 830 = 290
            // pixels. It then starts the jackpot amount and top-user requests. Both use only
            // businessId, so neither depends on the details response.
            svScroller.smoothScrollTo(0, (int)(imageHeight * 0.35));
            new GetUserVenueTotalsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            new GetVenueSummaryAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        }

		@Override
		public RestResponse<RestBusiness> doInBackground() {
			return client.venueLookup(businessId);
		}
	
		@SuppressWarnings("deprecation")
		@Override
		public void success(RestBusiness response) {
			// Stored first, because the click listeners built below and the bookmark tasks read
			// this field rather than the response.
			business = response;
			callBusinessClickListener = new OnClickListener() {
			    @Override
			    public void onClick(View view)
			    {
			        Intent callIntent = new Intent(Intent.ACTION_CALL);
			        callIntent.setData(Uri.parse("tel:" + business.phone));
			        // check permission; if it isn't granted, check whether the user has denied it before
			        int permissionCheck = ContextCompat.checkSelfPermission(BusinessProfileActivity.this, Manifest.permission.CALL_PHONE);
					// With the permission granted, the tap dials at once. Below Android M a
					// missing permission leaves the tap with no effect. On M and later, the tap
					// asks for the permission with request code 1 instead of dialing.
					if (permissionCheck == PackageManager.PERMISSION_GRANTED)
					{
			            startActivity(callIntent);
					} else {
			            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
							Boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE);
							if (!showRationale) {
								// no rationale to show; the permission is simply requested
							} else {
								// the user has denied this permission before; explain why it's needed
								Toast.makeText(context,"Unable to access phone; permission was denied.  Consider granting this permission if you'd like this functionality.", Toast.LENGTH_LONG).show();
							}
							requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
						}
					}
			    }
			};

			getDirectionsClickListener = new OnClickListener() {
			    @Override
			    public void onClick(View view)
			    {
		            String title = business.name;
		            String uriBegin = "geo:" + business.latitude + "," + business.longitude;
		            String query = business.latitude + "," + business.longitude + "(" + title + ")";
		            String encodedQuery = Uri.encode(query);
		            // Builds a geo URI whose query carries the coordinates and the label. For
		            // latitude 40.5, longitude -73.9 and the name Cafe, the result is
		            // geo:40.5,-73.9?q=40.5%2C-73.9(Cafe), because Uri.encode escapes the comma
		            // but keeps the parentheses.
		            String uriString = uriBegin + "?q=" + encodedQuery;
		            Uri uri = Uri.parse(uriString);
		            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		            startActivity(intent);
			    }
			};
	        
			btnPhone.setOnClickListener(callBusinessClickListener);
			btnDirections.setOnClickListener(getDirectionsClickListener);
			btnTop10.setOnClickListener(loadTop10);

			// in the instance that the content was already loaded for this activity
			llBusinessImages.removeAllViews();
			
            // Only medias[0] is placed here, so a business needs at least one media entry. The
            // remaining photos are appended by the swipe detector's onDown. The URL is also kept
            // in the image tag.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
            		screenWidth, imageHeight);
            ImageView image = new ImageView(context);
            image.setScaleType(ScaleType.FIT_XY);
            image.setTag(business.medias[0].mediumUrl.toString()); // store the url in the tag
            image.setLayoutParams(llParams);


            mImageFetcher.loadImage(business.medias[0].mediumUrl.toString(), image, false);
            llBusinessImages.addView(image);

			// offers are only shown for businesses that are open
			if(business.closed == false){
				
				if (business.offers != null) { 
						
					ll_offers_holder.removeAllViews();
					
					// Insertion position for the next row. It counts up from 0 in an emptied
					// holder, so the rows keep the order of business.offers.
					int indexToInsertSubsequentOffers = 0;
					// Cleared once per load. A non-activation offer then points the field at its
					// own schedule list.
					offersForCalendarPopup.clear();
					for (RestOffer offer : business.offers) {
						OffersHelper offersHelper = new OffersHelper();
		
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						View offerView;
						// Activation offers use a layout with an activation button. Other offers
						// get a row with their time text, and their reward schedule is built for
						// the calendar.
						if (offer.requiresActivation == true) {
							offerView = inflater.inflate(R.layout.business_profile_offer_activation, null);
						} else {
							offerView = inflater.inflate(R.layout.business_profile_offer2, null);
                            TextView business_cashBack_time2 = (TextView)offerView.findViewById(R.id.business_cashBack_time3);
                            business_cashBack_time2.setText(offersHelper.getOfferTimeTextString(offer));
                            offersForCalendarPopup = offersHelper.getRewardScheduleString(offer.details);
						}
						
						// Every inflated row reuses the same child ids, so each row gets its own
						// generated id. The caret handler finds its siblings by walking only its
						// own row.
						int inViewId = View.generateViewId();
						offerView.setId(inViewId);
	
						Button btnViewCalendar2 = (Button) offerView.findViewById(R.id.btnViewCalendar3);
						TextView business_cashBack2 = (TextView)offerView.findViewById(R.id.business_cashBack3);
						UnicodeTextView uTv1 = (UnicodeTextView) offerView.findViewById(R.id.tvCaret3);
						TextView tvFinePrint = (TextView) offerView.findViewById(R.id.tvFinePrint3);
						TextView tvRewardAmountString = business_cashBack2;
						tvRewardAmountString.setText(offersHelper.getOfferString(offer));
						Typeface typeface = Typeface.createFromAsset(context.getAssets(),"dejavusans.ttf");
		
						if (uTv1 != null) {
							if (typeface != null) {
								uTv1.setTypeface(typeface);
							}
						}
						
						// Rows start collapsed, with the down caret showing and both the fine
						// print and the calendar button hidden.
						uTv1.setText(unicodeTextViewStringDown);
						whichUnicodeSymbol = unicodeTextViewStringDown;
						tvFinePrint.setVisibility(View.GONE);
						btnViewCalendar2.setVisibility(View.GONE);
						tvFinePrint.setText(offer.finePrint);
	
	
		
						// Each calendar button opens the schedule list of its own offer.
						final ArrayList<StringBool> offerSchedule = offersForCalendarPopup;
						OnClickListener viewCalendarClickListener = new OnClickListener() {
							@Override
							public void onClick(View v) {
								// business.name is read when the button is tapped, so it comes
								// from whichever business the latest load stored.
								CustomDialogClass calendarDialog = new CustomDialogClass(BusinessProfileActivity.this, offerSchedule, business.name);
								calendarDialog.show();
							
							}
						};
						
		
						btnViewCalendar2.setOnClickListener(viewCalendarClickListener);

						// toggles the fine print and calendar button of this offer row
						uTv1.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								TextView tFinePrint = null; 
								Button  calendarButton = null; 
								// The caret's grandparent is the row group that holds the fine
								// print and the calendar button. Both are matched by type and id
								// among that group's direct children.
								ViewGroup vg = (ViewGroup) v.getParent().getParent();

								for (int itemPos = 0; itemPos < vg.getChildCount(); itemPos++) {
									
									View v2 = vg.getChildAt(itemPos);
									
									if (v2 instanceof TextView && v2.getId() == R.id.tvFinePrint3) {
										tFinePrint = (TextView) v2;
									} else if (v2 instanceof Button && v2.getId() == R.id.btnViewCalendar3){
										calendarButton = (Button) v2;
										
									}
								}
								
								UnicodeTextView caret = (UnicodeTextView) v;
								// Each row flips according to its own caret.
								if (caret.getText().toString().equalsIgnoreCase(unicodeTextViewStringUp)) {
									caret.setText(unicodeTextViewStringDown);
									whichUnicodeSymbol = unicodeTextViewStringDown;
									tFinePrint.setVisibility(View.GONE);
									calendarButton.setVisibility(View.GONE);
								} else if (caret.getText().toString().equalsIgnoreCase(unicodeTextViewStringDown)) {
									caret.setText(unicodeTextViewStringUp);
									whichUnicodeSymbol = unicodeTextViewStringUp;
									tFinePrint.setVisibility(View.VISIBLE);
									// Expanding always shows the fine print, but it shows the
									// calendar button only for offers whose schedule type is
									// REWARD. Collapsing hides both.
									if (offer.details.scheduleType == RestOfferDetails.OfferScheduleType.REWARD) {
										calendarButton.setVisibility(View.VISIBLE);
									}

								}
							}
						});

				
						// Bound to a shared field, so after the loop it points at the last row's
						// button, until a GET OFFER tap reassigns it.
						btnSomeRestrictions2 = (Button) offerView.findViewById(R.id.btnSomeRestrictionsOrActivate3);
				
						if (offer.requiresActivation == true) {
							// An existing link whose status is "active", in any letter case, marks
							// the offer as already activated. Such a row keeps the plain
							// selectable background and gets no click handler.
							if ((offer.link != null) && (offer.link.status != null) && (offer.link.status.equalsIgnoreCase("active"))) {
								TypedValue outValue = new TypedValue();
							    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
							    btnSomeRestrictions2.setBackgroundResource(outValue.resourceId);
								btnSomeRestrictions2.setText("      ACTIVATED!      ");
							} else {
								btnSomeRestrictions2.setTextColor(Color.WHITE);
								btnSomeRestrictions2.setBackgroundResource(R.drawable.button_green);
								btnSomeRestrictions2.setText("       GET OFFER       ");
								btnSomeRestrictions2.setOnClickListener(new OnClickListener() {
									public void onClick(View view)
									{
										// Activation needs a signed-in user from the header
										// fragment. Without one, the tap only opens the login
										// dialog.
										HeaderFragment headerFrag =  (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.header);
										if (headerFrag.getUser() == null) {
											headerFrag.showLoginDialog();
										} else {
											// The tapped button becomes the field that
											// ActivateUserOfferTask relabels on success. It is
											// restyled right away, before the request returns.
											btnSomeRestrictions2 = (Button)view;
											TypedValue outValue = new TypedValue();
										    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
										    btnSomeRestrictions2.setBackgroundResource(outValue.resourceId);
											 
											btnSomeRestrictions2.setTextColor(Color.BLACK);
											// The label switches once the server has linked the offer.
											ActivateUserOfferTask activateOfferTask = new ActivateUserOfferTask(headerFrag.getUser().email, offer.id);
											activateOfferTask.execute();
										}
									}});
							}
						} else {
							// Non-activation offers only get the plain selectable background on
							// this button, with no click handler.
							TypedValue outValue = new TypedValue();
						    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
						    btnSomeRestrictions2.setBackgroundResource(outValue.resourceId);		
						}

	                    ll_offers_holder.addView(offerView, indexToInsertSubsequentOffers);
	                    indexToInsertSubsequentOffers++;

					}
	            }
	            
			}				
			
            // load gradient 
			busImageGradientLayoutListener = new BusinessImageGradientLayoutListener(hsc, imgBlackGradient);
			// Registered on every load. The listener removes itself after its first pass in which
			// the gradient exists.
			hsc.getViewTreeObserver().addOnGlobalLayoutListener(busImageGradientLayoutListener);
			
			tvBusinessName.setText(response.name);
			tvBusinessAddress.setText(response.address.streetAddress);
            // Builds "city, STATE postalCode", with the state upper-cased.
            tvBusinessCityStateZip.setText(
                    (response.address.city + ", " + response.address.state.toUpperCase()) + " " + response.address.postalCode);
			tvBusinessAddress.setOnClickListener(getDirectionsClickListener);
			tvBusinessCityStateZip.setOnClickListener(getDirectionsClickListener);
			
			tvBusinessPhone.setText(response.phone);
			tvBusinessPhone.setOnClickListener(callBusinessClickListener);
			
			// Only a non-empty website gets text and a tap handler. A null or empty website hides
			// the line.
			if (response.website != null && !response.website.isEmpty()) {
				tvBusinessWebsite.setText(response.website);
				tvBusinessWebsite.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						String bizUrl = business.website.toString();

						if (!bizUrl.startsWith("http://") && !bizUrl.startsWith("https://"))
							bizUrl = "http://" + bizUrl;
						
						intent.setData(Uri.parse(bizUrl));
						startActivity(intent);
						
						trackPageView("Business Website");
					}
				});
			} else {
				tvBusinessWebsite.setVisibility(View.GONE);
			}

			// The extra is checked again because distance stays null without it, and formatting a
			// null would fail.
			if (getIntent().hasExtra("distance")) {
				tvBusinessDistance.setText(formatter.format(distance) + " mi");
			}


			tvBusinessCategory.setText(response.primaryCategory);
			
			new StarRatings(imgBusinessStars, business.rating, true);

			tvBusinessDescription.setText(response.description);
			
			
    		// Green dollars show the price level and gray dollars pad the total to four symbols,
    		// so "$$" gives green "$$" and gray "$$". Any string other than one to four dollar
    		// signs leaves both views as they were.
    		if (business.priceRange != null && !business.priceRange.isEmpty()) {
    			if (response.priceRange.contentEquals("$")){
    					tvGreenDollars.setText("$");
    					tvGrayDollars.setText("$$$");
    			} else if (response.priceRange.contentEquals("$$")){
    					tvGreenDollars.setText("$$");
    					tvGrayDollars.setText("$$");
    			} else if (response.priceRange.contentEquals("$$$")){
    					tvGreenDollars.setText("$$$");
    					tvGrayDollars.setText("$");
    			} else if (response.priceRange.contentEquals("$$$$")){
    					tvGreenDollars.setText("$$$$");
    					tvGrayDollars.setText("");
    			}
    		}
			
    		// Feeds the tap guard in onCreate. The bookmark icon and label set further down follow
    		// the same flag.
    		if (response.bookmarked) {
    			isBookmarked = true;
    		} else {
    			isBookmarked = false;
    		}
			
			
			if (response.menuUrl.toString().isEmpty()) {
				btnMenu.setVisibility(View.GONE);
				tvMenu.setVisibility(View.GONE);
			} else {
				btnMenu.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						String bizUrl = business.menuUrl.toString();

						if (!bizUrl.startsWith("http://") && !bizUrl.startsWith("https://"))
							bizUrl = "http://" + bizUrl;
						
						intent.setData(Uri.parse(bizUrl));
						startActivity(intent);
						trackPageView("Business Menu");
					}
				});
			}
				
			try {
				if (response.bookmarked) {
					btnBookmark.setImageResource(R.drawable.bookmark_selected);
					tvBookmark.setText("Bookmarked");
				} else {
					btnBookmark.setImageResource(R.drawable.bookmark_unselected);
					tvBookmark.setText("Bookmark");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			

			// Each quote becomes a bubble with a quote mark pinned to its bottom edge. The first
			// bubble is blue, the second is gray with its mark at the right, and every later
			// bubble is green. With no quotes, the container keeps its layout visibility.
			if (response.buzz.length > 0) {
				llBuzzContainer.setVisibility(View.VISIBLE);
				llBuzzHolder.removeAllViews();
				
				for (int i=0; i < response.buzz.length; i++) {
					
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, // Width
							LinearLayout.LayoutParams.WRAP_CONTENT); // Height
					// The same params object, with a 30-pixel bottom margin, is used for both the
					// bubble container and the quote text.
					llp.setMargins(0, 0, 0, 30); 

					RelativeLayout rlQuote = new RelativeLayout(context);
					rlQuote.setLayoutParams(llp);
					
					ImageView img = new ImageView(BusinessProfileActivity.this.context);
					RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT); // Height
					imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					img.setLayoutParams(imgParams);
					
					TextView quote = new TextView(BusinessProfileActivity.this.context);
					quote.setId(View.generateViewId());
					quote.setText(response.buzz[i]);
					quote.setTextColor(getResources().getColor(R.color.white));
					quote.setPadding(25, 15, 25, 15);
					quote.setLayoutParams(llp);
					
					if (i==0) {
						quote.setBackgroundDrawable(getResources().getDrawable(R.drawable.business_profile_buzz_blue));
						img.setImageResource(R.drawable.quote_mark_blue);
						Animation animSlide = AnimationUtils.loadAnimation(context, R.anim.grow_from_bottomleft_to_topright);
						
					} else if (i==1) {
						quote.setBackgroundDrawable(getResources().getDrawable(R.drawable.business_profile_buzz_gray));
						img.setImageResource(R.drawable.quote_mark_gray);
						// The rule is added after setLayoutParams, but on the same params object,
						// so it still applies when the mark is laid out.
						imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else {
						quote.setBackgroundDrawable(getResources().getDrawable(R.drawable.business_profile_buzz_green));
						img.setImageResource(R.drawable.quote_mark_green);
					}
					
					rlQuote.addView(img);
					rlQuote.addView(quote);
					llBuzzHolder.addView(rlQuote);
				}
			}
			 
			

			// Serves
			llBusinessDetailsHolder.removeAllViews();
			
            // Weight 1 with zero width splits each details row evenly between its title and its
            // value.
            LinearLayout.LayoutParams detailsLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            detailsLayoutParams.setMargins(15, 15, 15, 15);
			
			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			
			if (response.serves.length > 0) {
				LinearLayout rowContent = new LinearLayout(BusinessProfileActivity.this.context);
				rowContent.setLayoutParams(rowLayoutParams);
				TextView tvServesTitle = new TextView(BusinessProfileActivity.this.context);
				tvServesTitle.setText("Serves:");
				tvServesTitle.setLayoutParams(detailsLayoutParams);
				rowContent.addView(tvServesTitle);
				TextView tvServes = new TextView(BusinessProfileActivity.this.context);
				tvServes.setLayoutParams(detailsLayoutParams);
				
				String serves = "";
				for (int i = 0; i < response.serves.length; i++) {
					String separator = (response.serves.length - 1 == i) ? "" : ", ";
					// Each entry is capitalised and the entries are joined with ", ", so ["BEER",
					// "wine"] becomes "Beer, Wine". substring(0,1) needs every entry to be
					// non-empty.
					String camelCase = response.serves[i].substring(0,1).toUpperCase() + response.serves[i].substring(1).toLowerCase();
					serves = serves.concat(camelCase + separator); 
				}

				tvServes.setText(serves);
				
				rowContent.addView(tvServes);
				llBusinessDetailsHolder.addView(rowContent);
				View lineSeparator = getLayoutInflater().inflate(R.layout.divider, null);
				lineSeparator.setLayoutParams(new LinearLayout.LayoutParams(
				        LayoutParams.MATCH_PARENT, 2));
				llBusinessDetailsHolder.addView(lineSeparator);
			}

			// Built the same way as the serves row: capitalised entries joined by commas, followed
			// by a 2-pixel divider.
			if (response.attire.length > 0) {
				LinearLayout rowContent = new LinearLayout(BusinessProfileActivity.this.context);
				TextView tvAttireTitle = new TextView(BusinessProfileActivity.this.context);
				tvAttireTitle.setText("Attire:");
				tvAttireTitle.setLayoutParams(detailsLayoutParams);
				rowContent.addView(tvAttireTitle);
				TextView tvAttire = new TextView(BusinessProfileActivity.this.context);
				tvAttire.setLayoutParams(detailsLayoutParams);

				String attire = "";
				for (int i = 0; i < response.attire.length; i++) {
					String separator = (response.attire.length - 1 == i) ? "" : ", "; 
					String camelCase = response.attire[i].substring(0,1).toUpperCase() + response.attire[i].substring(1).toLowerCase();
					attire = attire.concat(camelCase + separator);
				}
				tvAttire.setText(attire);
				rowContent.addView(tvAttire);
				llBusinessDetailsHolder.addView(rowContent);
				View lineSeparator = getLayoutInflater().inflate(R.layout.divider, null);
				lineSeparator.setLayoutParams(new LinearLayout.LayoutParams(
				        LayoutParams.MATCH_PARENT, 2));
				llBusinessDetailsHolder.addView(lineSeparator);
			}

			// Same pattern again for ambiance. Each section appends its row and divider after the
			// ones already added.
			if (response.ambiance.length > 0) {
				LinearLayout rowContent = new LinearLayout(BusinessProfileActivity.this.context);
				TextView tvAmbianceTitle = new TextView(BusinessProfileActivity.this.context);
				tvAmbianceTitle.setText("Ambiance:");
				tvAmbianceTitle.setLayoutParams(detailsLayoutParams);
				rowContent.addView(tvAmbianceTitle);
				TextView tvAmbiance = new TextView(BusinessProfileActivity.this.context);
				tvAmbiance.setLayoutParams(detailsLayoutParams);
				
				String ambiance = "";
				for (int i = 0; i < response.ambiance.length; i++) {
					String separator = (response.ambiance.length - 1 == i) ? "" : ", "; 
					String camelCase = response.ambiance[i].substring(0,1).toUpperCase() + response.ambiance[i].substring(1).toLowerCase();
					ambiance = ambiance.concat(camelCase + separator);
				}
				tvAmbiance.setText(ambiance);
				rowContent.addView(tvAmbiance);
				llBusinessDetailsHolder.addView(rowContent);
				View lineSeparator = getLayoutInflater().inflate(R.layout.divider, null);
				lineSeparator.setLayoutParams(new LinearLayout.LayoutParams(
				        LayoutParams.MATCH_PARENT, 2));
				llBusinessDetailsHolder.addView(lineSeparator);
			}

			if (response.acceptedCards != null) {
				if (response.acceptedCards.length > 0) {
					llCardsContainer.setVisibility(View.VISIBLE);
					llCardsList.removeAllViews();
					
					// Only the names Visa, American Express and MasterCard get a logo. Any other
					// name still adds an empty slot of equal weight.
					for (int i = 0; i < response.acceptedCards.length; i++) {
						ImageView cardImage = new ImageView(BusinessProfileActivity.this.context);
						String card = response.acceptedCards[i];
						if ("Visa".equals(card)) {
							cardImage.setImageResource(R.drawable.card_visa);
						} else if ("American Express".equals(card)) {
							cardImage.setImageResource(R.drawable.card_amex);
						} else if ("MasterCard".equals(card)) {
							cardImage.setImageResource(R.drawable.card_mc);
						}
			    	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			    	    		0,
			    	            LayoutParams.WRAP_CONTENT, 1.0f);
			    	    params.gravity = Gravity.CENTER;
			    	    cardImage.setLayoutParams(params);
			    	    
			    	    llCardsList.addView(cardImage);
					}
				}
			}
			
			// One centred line per feature, stacked vertically, with a single divider after the
			// whole block.
			if (response.features.length > 0) {
				llFeaturesContainer.setVisibility(View.VISIBLE);
				llBusinessFeaturesHolder.removeAllViews();
				
				LinearLayout rowContent = new LinearLayout(BusinessProfileActivity.this.context);
				rowContent.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < response.features.length; i++) {
					
					TextView tvFeatures = new TextView(BusinessProfileActivity.this.context);
					tvFeatures.setGravity(Gravity.CENTER);
					tvFeatures.setText(response.features[i]);
					rowContent.addView(tvFeatures);
				}
				llBusinessFeaturesHolder.addView(rowContent);
				View lineSeparator = getLayoutInflater().inflate(R.layout.divider, null);
				lineSeparator.setLayoutParams(new LinearLayout.LayoutParams(
				        LayoutParams.MATCH_PARENT, 2));
				llBusinessFeaturesHolder.addView(lineSeparator);
			}
			 
			// Any exception while building the hours is printed and swallowed, and the hours rows
			// already added stay on screen.
			try {
				if (!response.simpleHours.isEmpty()) { 
					llHoursContainer.setVisibility(View.VISIBLE);
					llBusinessHoursHolder.removeAllViews();
					
					LinearLayout rowContent = new LinearLayout(BusinessProfileActivity.this.context);
					rowContent.setOrientation(LinearLayout.VERTICAL);
					
		            LinearLayout.LayoutParams hoursLayoutParams = new LinearLayout.LayoutParams(
		                    0,
		                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		            hoursLayoutParams.setMargins(20, 20, 20, 20);
					
					// Rows follow the key order of simpleHours. "MONDAY" is shown as "Monday:" in
					// bold beside its hours, and each row is followed by its own divider.
					for (String day: response.simpleHours.keySet()) {
						LinearLayout hoursContent = new LinearLayout(BusinessProfileActivity.this.context);
						hoursContent.setOrientation(LinearLayout.HORIZONTAL);
						
						TextView tvDay = new TextView(BusinessProfileActivity.this.context);
						TextView tvHours = new TextView(BusinessProfileActivity.this.context);
						tvDay.setLayoutParams(hoursLayoutParams);
						tvDay.setTypeface(null, Typeface.BOLD);
						tvHours.setLayoutParams(hoursLayoutParams);
						tvDay.setText(day.substring(0,1).toUpperCase() + day.substring(1).toLowerCase() + ":");
						tvHours.setText(response.simpleHours.get(day));
						
						
						hoursContent.addView(tvDay);
						hoursContent.addView(tvHours);
						
						rowContent.addView(hoursContent);
						View lineSeparator = getLayoutInflater().inflate(R.layout.divider, null);
						lineSeparator.setLayoutParams(new LinearLayout.LayoutParams(
						        LayoutParams.MATCH_PARENT, 2));
						rowContent.addView(lineSeparator);
					}
					llBusinessHoursHolder.addView(rowContent);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't load business data", Toast.LENGTH_SHORT).show();
		}

	}


	
	/**
	 * Requests a single summary row, at offset 0 with one result, and writes its three jackpot
	 * amounts.
	 */
	public class GetVenueSummaryAsyncTask extends ClientTask<RestResults<RestBusinessTxSummary>> {

		@Override
		public RestResponse<RestResults<RestBusinessTxSummary>> doInBackground() {
			Map<String, Object> summaryParams = new HashMap<>();
			summaryParams.put("offset", 0);
			summaryParams.put("numResults", 1);
			
			return client.venueSummary(businessId, summaryParams);
		}
	
		@Override
		public void success(RestResults<RestBusinessTxSummary> response) {
			NumberFormat format = NumberFormat.getIntegerInstance();
					
			// Uses a whole-number format, so 1234.56 shows as "$1,235" in an English locale. Each
			// result overwrites the same three views, so with several results the last one would
			// be shown.
			for (RestBusinessTxSummary bizTxSummary : response.results) {
				tvJackpotFirst.setText("$" + format.format(bizTxSummary.firstAmount));
				tvJackpotSecond.setText("$" + format.format(bizTxSummary.secondAmount));
				tvJackpotThird.setText("$" + format.format(bizTxSummary.thirdAmount));
			}
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't load Jackpot amounts", Toast.LENGTH_SHORT).show();
		}
	
	}

	
	/**
	 * Requests up to three user totals for this business. It fills the first, second and third
	 * place slots with each user's name and avatar, and makes each avatar open that user's
	 * profile.
	 */
	public class GetUserVenueTotalsAsyncTask extends ClientTask<RestResults<RestBusinessUserTotal>> {


		@Override
		public RestResponse<RestResults<RestBusinessUserTotal>> doInBackground() {
			Map<String, Object> totalParams = new HashMap<>();
			totalParams.put("numResults", 3);
			
			return client.userVenueTotals(businessId, totalParams);
		}

		@Override
		public void success(RestResults<RestBusinessUserTotal> response) {
			TextView userName = null;
			ImageView userImage = null;
			
			// Runs only when hits is positive. Results are then mapped to the three slots by their
			// index.
			if ((response.hits !=0) && (response.hits > 0)) {
	 			for (int i = 0; i < response.results.size(); i++) {
					// An index past 2 matches no case, so that entry would overwrite the views of
					// the third slot.
					switch(i) {
					case 0: 
						userName = tvJackpotFirstPlaceUserName;
						userImage = imgJackpotFirstPlaceUserImage;
						break;
					case 1:
						userName = tvJackpotSecondPlaceUserName;
						userImage = imgJackpotSecondPlaceUserImage;
						break;
					case 2:
						userName = tvJackpotThirdPlaceUserName;
						userImage = imgJackpotThirdPlaceUserImage;
						break;
					}
					
					userName.setText(response.results.get(i).user.firstname);
					// The user id is stored in the tag and read back by the click handler to open
					// that profile.
					userImage.setTag(response.results.get(i).user.id.toString());

	 				// Sets a white background and clears the bitmap before loading the thumbnail,
	 				// so a reload doesn't keep showing the previous user's avatar.
	 				userImage.setBackgroundColor(getResources().getColor(R.color.white));
					userImage.setImageBitmap(null);
					mImageFetcher.loadImage(response.results.get(i).user.thumbnailUrl.toString(), userImage, true);

					
					userImage.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, ProfileActivity.class); 
							intent.putExtra("userId", v.getTag().toString());
							startActivity(intent);		
						}
					});
  				}
			}
				
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't load Jackpot info", Toast.LENGTH_SHORT).show();
		}

	
	}

	
	/**
	 * Dialog that lists one offer's schedule under the business name and today's date. Its close
	 * button dismisses it.
	 */
	public class CustomDialogClass extends Dialog implements android.view.View.OnClickListener {

		public Activity c;
		public Dialog d;
		public Button close;
		private LinearLayout llOfferCalHolder;
		private String bizName;
		private ArrayList<StringBool> offers;

		 public CustomDialogClass(Activity a, ArrayList<StringBool> offers, String bizName) {
			super(a);
			this.offers = offers;
			this.bizName = bizName;
			this.c = a;
		 }

		 @Override
		        protected void onCreate(Bundle savedInstanceState) {
		            super.onCreate(savedInstanceState);
		            requestWindowFeature(Window.FEATURE_NO_TITLE);
		            setContentView(R.layout.offercal_dialog_layout);
		            close = (Button) findViewById(R.id.btnOfferCalDialogClose);
		            close.setOnClickListener(this);
		            llOfferCalHolder = (LinearLayout) findViewById(R.id.ll_offers_calendar_holder);

					LinearLayout.LayoutParams fivep = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// The first schedule line gets 10 pixels above and 4 below. Later lines get 3
					// pixels below.
					fivep.setMargins(5, 5, 5, 0);
					LinearLayout.LayoutParams threep = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					threep.setMargins(0, 0, 0, 3);
					LinearLayout.LayoutParams firstThreep = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					firstThreep.setMargins(0, 10, 0, 4);
					LinearLayout.LayoutParams tenp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					tenp.setMargins(0, 10, 0, 10);


					TextView tvRestaurantName = new TextView(c);
					tvRestaurantName.setText(bizName);
					tvRestaurantName.setGravity(Gravity.CENTER);
					tvRestaurantName.setTextSize(16);
					tvRestaurantName.setLayoutParams(fivep);
					// The fixed header rows go at indexes 0 to 2: the name, the date and the
					// ruler. Schedule lines therefore start at index 3 and keep the order of the
					// list.
					llOfferCalHolder.addView(tvRestaurantName, 0);

					Date date = new Date();
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.getTime();

					StringBuilder sb = new StringBuilder();
					// Today's date in US English, formed from the weekday, the month name, the day
					// of the month and the year.
					sb.append(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US));
					sb.append(", ");
					sb.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
					sb.append(" ");
					sb.append(cal.get(Calendar.DAY_OF_MONTH));
					sb.append(", ");
					sb.append(cal.get(Calendar.YEAR));

					TextView tvTodaysDate = new TextView(c);

					tvTodaysDate.setText(sb.toString());
					tvTodaysDate.setTextSize(16);
					tvTodaysDate.setLayoutParams(tenp);
					llOfferCalHolder.addView(tvTodaysDate, 1);

					View ruler = new View(c);
					ruler.setBackgroundColor(Color.BLACK);
					ViewGroup.LayoutParams prms=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,3);
					ruler.setLayoutParams(prms);
					llOfferCalHolder.addView(ruler, 2);


					int indexToInsert = 3;
					boolean first = true;
					// An empty schedule list leaves only the three header rows.
					for (StringBool offerString : offers) {

						TextView tvOffer = new TextView(c);
						tvOffer.setText(offerString.getStr());
						tvOffer.setTextSize(16);
						tvOffer.setTextColor(getResources().getColor(R.color.dark_gray));
						if (first == true) {
							tvOffer.setLayoutParams(firstThreep);
						} else {
							tvOffer.setLayoutParams(threep);
						}

						first = false;

						// Entries whose flag is true are shown in bold.
						if (offerString.getBool() == true) {
							tvOffer.setTypeface(tvOffer.getTypeface(),Typeface.BOLD);
						}

						llOfferCalHolder.addView(tvOffer, indexToInsert);

						indexToInsert++;
					}
		        }

		        @Override
		        public void onClick(View v) {
		            dismiss();
		        }
		    }



	/**
	 * Activates one offer for the given email. Success relabels whichever button the shared
	 * btnSomeRestrictions2 field points at when the response arrives. Failure changes nothing on
	 * screen.
	 */
	public class ActivateUserOfferTask extends ClientTask<RestOfferLink> {
	
		int offerId;
		String email;
		
		ActivateUserOfferTask(String email, int offId) {
			this.email = email;
			this.offerId = offId;
		}
		
		@Override
		public RestResponse<RestOfferLink> doInBackground() {
			return client.activateOffer(email, offerId);
		}
	
		@Override
		public void success(RestOfferLink response) {
			btnSomeRestrictions2.setText("      ACTIVATED!      ");

		}

		@Override
		public void fail(RestMeta meta) {

		}
	
	}

	/**
	 * Field initializer, so the listener exists before onCreate. It opens the jackpots screen for
	 * businessId.
	 */
	View.OnClickListener loadTop10 = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, BusinessJackpotsActivity.class);
			intent.putExtra("businessId", businessId);
			startActivity(intent);
			
		}
		
	};


	/**
	 * Removes the bookmark and then reloads the details, so the icon, the label and isBookmarked
	 * all follow the server.
	 */
	public class RemoveVenueBookmarkAsyncTask extends ClientTask<Boolean> {
		@Override
		public RestResponse<Boolean> doInBackground() {
			// Needs business from a completed load. The bookmark tap guard ensures this, because
			// isBookmarked is set in the same success handler.
			return client.removeVenueBookmark(business.id.toString());
		}

		@Override
		public void success(Boolean response) {
			Toast.makeText(context, "Bookmark removed", Toast.LENGTH_SHORT).show();
			new GetBusinessDetailsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't remove Bookmark", Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Adds the bookmark and then reloads the details. The reload also starts the two jackpot
	 * requests again through the details task's always hook.
	 */
	public class AddVenueBookmarkAsyncTask extends ClientTask<RestCollectionItem> {
		@Override
		public RestResponse<RestCollectionItem> doInBackground() {
			return client.addVenueBookmark(business.id.toString());
		}

		@Override
		public void success(RestCollectionItem response) {
			Toast.makeText(context, "Bookmark added", Toast.LENGTH_SHORT).show();
			new GetBusinessDetailsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't add Bookmark", Toast.LENGTH_SHORT).show();
		}

	}

	
}
