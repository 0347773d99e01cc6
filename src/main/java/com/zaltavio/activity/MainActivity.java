/*
 * Shows businesses returned by a search as a scrolling list under a map strip, and lets the user
 * drag or tap to expand the map. The location client's onConnected starts location updates and
 * runs the first SearchAsyncTask. That task builds request parameters from the searchParam fields,
 * fills businesses and the list adapter, and starts one DownloadMapIconAsyncTask per business.
 * Each icon task adds a logo marker and a cash-back marker to two parallel lists and puts one of
 * them on the map. The header, filter and search fragments call back into this activity to change
 * the searchParam fields and rerun the search. Each marker's snippet holds the index of its
 * business in businesses, and the info window and its click handler read it back.
 */
package com.zaltavio.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zaltavio.R;
import com.zaltavio.activity.business.BusinessCashBackScheduleActivity;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.activity.business.YelpUtil;
import com.zaltavio.activity.business.YelpWebViewActivity;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestOffer;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestSearch;
import com.zaltavio.api.v2.model.RestVariableReward;
import com.zaltavio.content.MoglRegistrationIntentService;
import com.zaltavio.service.DataService;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.FormatCashBackTime;
import com.zaltavio.util.OffersHelper;
import com.zaltavio.util.StarRatings;
import com.zaltavio.util.ViewServer;
import com.zaltavio.widget.MoglFontTextView;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of the header, filter and search fragments and of the location client,
 * so all of them report to this one activity.
 */
public class MainActivity extends MoglFragmentActivity implements HeaderFragment.SearchPaneDisplayListener,
        HeaderFragment.FilterDisplayListener, FilterFragment.FilterPaneStatusListener, FilterFragment.FilterSelectedListener, SearchFragment.SearchEnteredListener,
        SearchFragment.CategorySelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Null until onMapReady in loadMap delivers the map, so callers check for null or catch the
     * failure.
     */
    private GoogleMap gMap;
    private TextView emptyHeaderView;
    private HeaderFragment headerFragment;
    private SearchFragment searchFragment;
    private FilterFragment filterFragment;
    ConnectionResult connectionResult;
    /**
     * Used by ImageSwipeGestureDetector.onFling: a horizontal move of more than 10 px together
     * with a speed above 200 px per second counts as an image swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector listGestureDetector;
    /**
     * Target height that scaleCleanUp forces on every visible business row; resizeRows sets it to
     * maxBusRowHeight or maxBusDataHeight.
     */
    private int rowHeight;
    /**
     * Updated by a layout listener on each row's business_data block, so it holds the height of
     * the block laid out last; resizeRows uses it as the collapsed row height.
     */
    private int maxBusDataHeight;
    /**
     * Set in success to screenWidth / 1.3, e.g. 1080 / 1.3 = 830.77, stored as 830; it sizes row
     * images and the one-row footer.
     */
    private int maxBusRowHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * True from onScaleBegin until resizeRows meets a business row; while true, the list touch
     * listener does not pass events to listGestureDetector.
     */
    private static boolean isScaling;
    /**
     * Replaced in onPreExecute and refilled in success; the position of a business here is the
     * marker snippet, so the list must not be reordered while markers exist.
     */
    private ArrayList<RestBusiness> businesses;
    private boolean isPhotoView;
    private HorizontalScrollView gestureView;
    /**
     * Index of the image that the last fling scrolled to, shared by every row rather than kept per
     * row.
     */
    private int mActiveFeature;
    /**
     * Zero means no earlier drag point; it is reset on touch down, touch up and scroll-state
     * changes, so the first onScroll after a reset only records a position.
     */
    private float lastRawY;
    private Rect scrollBounds;
    /**
     * Map centre taken when the user taps redo search; showMapListener moves the camera here
     * instead of to the result bounds while zoomedSearch is set.
     */
    private LatLng zoomedLatLng;
    /**
     * Source of the lat and long search parameters and of the first map camera position; redo
     * search overwrites it with the map centre.
     */
    private Location mlocation;
    private ExtendedMoglClient client;
    private boolean showMap;
    private boolean isFilterPaneOpen;
    private Context context;
    /**
     * Device position as a map point, set by onMapReady and onLocationChanged and used by the
     * centre button and the radius circle.
     */
    private LatLng latLng;
    /**
     * Business whose image strip was touched last; the shared ImageSwipeGestureDetector reads it
     * because it has no row of its own.
     */
    private RestBusiness clickedBusiness;
    private ListView lvBusinesses;
    private LinearLayout llNoResults;
    private RelativeLayout mapContents;
    private LocationManager locationService;
    private TextView tvLoading;
    private ImageView imgSteam;
    private AnimationDrawable steamAnimation;
    private ImageView imgLoader;
    private LinearLayout llLoading;
    private Drawable loaderImage;
    private Random random;
    /**
     * Bounds for choosing a loader image: nextInt(4 - 1 + 1) + 1 gives 1 to 4.
     */
    private int min = 1;
    private int max = 4;
    private int loaderImageNumber;
    private final static int RETURN_FROM_BUSINESS_PROFILE = 54;
    private LinearLayout mapButtons;
    private ImageButton mapCenterLocation;
    private ImageButton mapCashBackToggle;
    private Button mapRedoSearch;
    /**
     * Length in milliseconds of each expand and collapse animation, set to 700 in onCreate and
     * also used for the camera moves that go with them.
     */
    private int mapExpandDuration;
    /**
     * Height of the map strip above the list, 15% of screen height, e.g. 1920 * 0.15 = 288 px; the
     * transparent list header has this height.
     */
    private int mapStartingHeight;
    private View.OnTouchListener lvBusinessesTouchListener;
    private AbsListView.OnScrollListener lvBusinessesScrollListener;
    private View.OnClickListener mapCenterLocationClickListener;
    private View.OnClickListener mapExpandClickListener;
    /**
     * Set true only when the show animation ends and false when the hide animation ends or when a
     * drag leaves the list above the strip.
     */
    private boolean mapExpanded;
    /**
     * Sent as the page parameter; in this class it is only ever assigned 1.
     */
    private int searchParamPage;
    /**
     * Search radius in the units the server expects; 0 is replaced by 5 in onPreExecute except for
     * the Bookmarks category, which sets 0 after that check.
     */
    private int searchParamDistance;
    /**
     * When true, success moves the camera to the result bounds without the extra scroll that keeps
     * the results above the list; it is reset by onPause, an empty result and a failed search.
     */
    private boolean afterInitialMapLoad;
    private LatLngBounds bounds;
    private LatLngBounds.Builder boundsBuilder;
    private boolean zoomedSearch;
    /**
     * Flipped by the map toggle button; it starts false, so logo markers are shown first.
     */
    private boolean showMapLogos;
    private Circle circle;
    public final static int REQUEST_LOCATION = 4;
    /**
     * Location updates arrive about every 10 seconds and never faster than 10000 / 2 = 5000 ms.
     */
    public final static long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public final static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Keeps onResume from asking for updates a second time while they are running;
     * startLocationUpdates sets it and stopLocationUpdates clears it.
     */
    protected Boolean mRequestingLocationUpdates = false;
    protected LocationRequest mLocationRequest;
    Location mCurrentLocation;
    GoogleApiClient mLocationClient;
    FragmentManager fragMan = getSupportFragmentManager();
    /**
     * onStart connects the location client only while this is true; onActivityResult clears it for
     * a return from a business profile.
     */
    Boolean reloadResults = true;
    private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Keeps onConnectionFailed from starting a second resolution while one is showing; it is saved
     * across recreation under STATE_RESOLVING_ERROR.
     */
    private boolean mResolvingError;
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Sort names exchanged with FilterFragment in both directions, in its arguments and in
     * onFilterSelected.
     */
    private final static String FILTER_RATING = "rating";
    private final static String FILTER_CASHBACK = "cashback";
    private final static String FILTER_DISTANCE = "distance";
    /**
     * Two parallel marker lists, one per icon style, cleared on every successful search and
     * refilled as the icon downloads finish.
     */
    private ArrayList<MarkerOptions> logoMarkers;
    private ArrayList<MarkerOptions> cashBackMarkers;
    private static final String ALL_CATEGORIES = "All";
    private String searchParamCategory = ALL_CATEGORIES;
    private ArrayList<String> searchParamPriceRanges;
    /**
     * Each value maps to one server sort name in onPreExecute; only cash back, distance and rating
     * have a matching filter value.
     */
    enum SearchSort {
        SORT_ABC,
        SORT_BEST_MATCH,
        SORT_DISTANCE,
        SORT_JACKPOT,
        SORT_CASH_BACK,
        SORT_RATING
    }
    private SearchSort searchParamSort;
    private String searchParamQuery;
    private String searchParamQueryLocation;
    private static final String CLEAN_QUERY_REGEX = "[',&/\"]";
    /**
     * Index of the first visible list item; ListGestureDetector drags the whole list only while it
     * is 0.
     */
    private int firstVisibleListItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        // The location client and the registration service start only when Play services are
        // usable; otherwise mLocationClient stays null until onStart builds one.
        if (servicesConnected()) {
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Connecting leads to onConnected, which starts location updates and the first search.
            mLocationClient.connect();
            Intent intent = new Intent(this, MoglRegistrationIntentService.class);
            startService(intent);
        } else {
            Toast.makeText(this, "Please update/reinstall the Google Play Services from the Play Store to continue.", Toast.LENGTH_LONG).show();
        }
        locationService = (LocationManager) getSystemService(LOCATION_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Width and height go to two separate preference files, each under a key with the file's
        // own name; commit writes them before continuing.
        SharedPreferences screenWidthPrefs = getSharedPreferences("ScreenWidth", Context.MODE_PRIVATE);
        SharedPreferences.Editor scEdit = screenWidthPrefs.edit();
        scEdit.putInt("ScreenWidth", screenWidth);
        scEdit.commit();
        SharedPreferences screenHeightPrefs = getSharedPreferences("ScreenHeight", Context.MODE_PRIVATE);
        SharedPreferences.Editor shEdit = screenHeightPrefs.edit();
        shEdit.putInt("ScreenHeight", screenHeight);
        shEdit.commit();
        client = (ExtendedMoglClient) MOGLService.getClient();
        // Default sort until a filter or a non-blank search term changes it.
        searchParamSort = SearchSort.SORT_CASH_BACK;
        searchParamPriceRanges = new ArrayList<String>();
        context = this;
        isPhotoView = true;
        zoomedSearch = false;
        mapExpanded = false;
        afterInitialMapLoad = false;
        searchParamPage = 1;
        searchParamDistance = 5;
        isFilterPaneOpen = false;
        headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header);
        lvBusinesses = (ListView) findViewById(R.id.lvBusinesses);
        mapButtons = (LinearLayout) findViewById(R.id.mapButtons);
        mapCenterLocation = (ImageButton) findViewById(R.id.mapCenterLocation);
        mapRedoSearch = (Button) findViewById(R.id.mapRedoSearch);
        mapCashBackToggle = (ImageButton) findViewById(R.id.mapCashBackToggle);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        imgSteam = (ImageView) findViewById(R.id.imgSteam);
        imgLoader = (ImageView) findViewById(R.id.imgLoader);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        mapContents = (RelativeLayout) findViewById(R.id.mapContents);
        steamAnimation = (AnimationDrawable) imgSteam.getBackground();
        mapExpandDuration = 700;
        mActiveFeature = 0;
        scrollBounds = new Rect();
        mapCenterLocationClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                // Moves the camera to latLng, the device position, which may still be null if no
                // location has been received yet.
                gMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        };
        // Toggles the map, because expandMap picks show or hide from mapExpanded; it also marks
        // that the camera no longer needs the first-load offset.
        mapExpandClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandMap(true);
                afterInitialMapLoad = true;
            }
        };
        lvBusinesses.setVerticalScrollBarEnabled(false);
        // Decides on finger release where the list goes, from how far its top has been dragged
        // down over the map.
        lvBusinessesTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    lastRawY = 0;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // With list height 1600 and strip 288, the cut is 1600 * 0.4 - 288 = 352: a
                    // top above 352 px expands the map, between 288 and 352 it bounces back to 0,
                    // and below 288 the map counts as collapsed.
                    if (lvBusinesses.getY() > (lvBusinesses.getHeight() * .4 - mapStartingHeight)) {
                        expandMap(true);
                        return true;
                    } else if (lvBusinesses.getY() > mapStartingHeight) {
                        bounceMap();
                        return true;
                    } else if (lvBusinesses.getY() < mapStartingHeight) {
                        mapExpanded = false;
                        mapButtons.setAlpha(0);
                    }
                }
                // The scale detector always sees the event; returning false lets the ListView
                // scroll normally as well.
                scaleDetector.onTouchEvent(event);
                if (!isScaling) {
                    listGestureDetector.onTouchEvent(event);
                }
                return false;
            }
        };
        lvBusinessesScrollListener = new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastRawY = 0;
                // The image fetcher pauses during a fling, so images are not loaded for rows that
                // only pass by, and resumes on any other scroll state.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            // While the list is dragged down it is held at its first row; otherwise its top is
            // pinned at 0 and its content scrolled back. Then every visible row gets rowHeight.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleListItem = firstVisibleItem;
                if (lvBusinesses.getY() > 0) {
                    lvBusinesses.setSelectionFromTop(0, 0);
                } else {
                    lvBusinesses.setY(0);
                    lvBusinesses.scrollTo(0, 0);
                    lvBusinesses.requestLayout();
                }
                scaleCleanUp();
            }
        };
        showMap = false;
        mImageFetcher.setLoadingImage(R.drawable.business_result_default);
        mapStartingHeight = (int) (screenHeight * .15);
        // Transparent header of strip height, so the map shows through above the first row; the
        // tag lets the resize loops skip it.
        emptyHeaderView = new TextView(context);
        emptyHeaderView.setTag("emptyHeaderView");
        emptyHeaderView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ListView.LayoutParams layoutParams = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, mapStartingHeight);
        emptyHeaderView.setLayoutParams(layoutParams);
        llNoResults = (LinearLayout) findViewById(R.id.llNoResults);
        llNoResults.setVisibility(View.GONE);
        // The no-results panel resets category, term and location and searches again; a null
        // location makes the search use the lat and long of mlocation.
        llNoResults.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchParamCategory = ALL_CATEGORIES;
                searchParamQuery = searchParamQueryLocation = null;
                new SearchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Clears the map and re-adds the other marker list, and the icon switches to show what the
        // next tap will bring.
        mapCashBackToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(gMap != null) {
                    gMap.clear();
                } else {
                    loadMap();
                }
                // showMapLogos true means cash-back markers are on the map, so this branch puts
                // the logo markers back.
                if (showMapLogos) {
                    mapCashBackToggle.setImageResource(R.drawable.icon_percentage);
                    for (int i=0; i<logoMarkers.size(); i++) {
                        gMap.addMarker(logoMarkers.get(i));
                    }
                    showMapLogos = false;
                } else {
                    mapCashBackToggle.setImageResource(R.drawable.icon_picture);
                    for (int i=0; i<cashBackMarkers.size(); i++) {
                        gMap.addMarker(cashBackMarkers.get(i));
                    }
                    showMapLogos = true;
                }
            }
        });
        logoMarkers = new ArrayList<MarkerOptions>();
        cashBackMarkers = new ArrayList<MarkerOptions>();
        // Registers the window with ViewServer; onDestroy removes it.
        ViewServer.get(this).addWindow(this);
        // Restores the resolving flag so a recreated activity does not start a second resolution.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        trackPageView("Business List");
    }

    @Override
    protected void onResume() {
        super.onResume();
        zoomedSearch = false;
        // The detectors are rebuilt on every resume, and a new ScaleListener reads the row heights
        // known at that moment.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        listGestureDetector = new GestureDetector(context, new ListGestureDetector());
        ViewServer.get(this).setFocusedWindow(this);
        // Only the start right after a business profile skips the reload.
        reloadResults = true;
        // Restarts updates stopped in onPause, only when the client is connected and updates are
        // not already running.
        if (mLocationClient != null && mLocationClient.isConnected() && !mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RETURN_FROM_BUSINESS_PROFILE:
                // Marks that the activity is coming back from a business profile.
                reloadResults = false;
                break;
            case REQUEST_RESOLVE_ERROR:
                mResolvingError = false;
                // A successful resolution retries the connection; any other result leaves the
                // client disconnected.
                if (resultCode == RESULT_OK) {
                        mLocationClient.connect();
                }
                break;
            // Request code 0: asks for fused updates if permission is granted, and shows the
            // explanation toast only when the platform says a rationale should be shown.
            case 0:
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ) {
                    Toast.makeText(MainActivity.this.context,
                            "Unable to provide map / location, permission was denied.  Consider granting this permission if you'd like this functionality.",
                            Toast.LENGTH_LONG).show();
                }
                // With no location yet, the last fix of the GPS provider, or else of the network
                // provider, is used, and the client is reconnected unless it is already connecting
                // or connected.
                if (mlocation == null) {
                    if (locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mlocation = locationService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if ((!mLocationClient.isConnecting()) && (!mLocationClient.isConnected())) {
                            mLocationClient.connect();
                        }
                    } else if (locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mlocation = locationService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if ((!mLocationClient.isConnecting()) && (!mLocationClient.isConnected())) {
                            mLocationClient.connect();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the client when onCreate did not, e.g. when the Play services check failed there.
        if (reloadResults) {
            if (mLocationClient == null) {
                mLocationClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            mLocationClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Disconnects every time the activity stops; onStart connects again.
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop only if the client is still connected, and the next search after resuming
        // gets the first-load camera offset again.
        afterInitialMapLoad = false;
        if (mLocationClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the header, then the filter pane, then collapses an expanded map, and
        // only then leaves the activity.
        if (headerFragment.isHeaderOpen() == "open") {
            headerFragment.closeHeaderSlide();
        } else if (isFilterPaneOpen) {
            filterFragment.openFilterPane(false);
        } else if (mapExpanded) {
            expandMap(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opening builds a new FilterFragment each time, with the current sort, distance and price
     * ranges as arguments; any other call closes an existing pane.
     */
    public void onFilterDisplay(Boolean shouldOpenPane) {
        if (shouldOpenPane && !isFilterPaneOpen)  {
            filterFragment = new FilterFragment();
            Bundle filterPaneBundle = new Bundle();
            if (searchParamSort != null) {
                // Sorts without a filter value put no sort argument, so the pane starts with none
                // selected.
                switch (searchParamSort) {
                    case SORT_CASH_BACK:
                        filterPaneBundle.putString("sort", FILTER_CASHBACK);
                        break;
                    case SORT_DISTANCE:
                        filterPaneBundle.putString("sort", FILTER_DISTANCE);
                        break;
                    case SORT_RATING:
                        filterPaneBundle.putString("sort", FILTER_RATING);
                        break;
                    case SORT_ABC:
                        break;
                    case SORT_BEST_MATCH:
                        break;
                    case SORT_JACKPOT:
                        break;
                }
            }
            // A distance of 0, as set for Bookmarks, is left out of the arguments.
            if (searchParamDistance > 0) {
                filterPaneBundle.putInt("distance", searchParamDistance);
            }
            if (searchParamPriceRanges != null && !searchParamPriceRanges.isEmpty()) {
                filterPaneBundle.putStringArrayList("priceRanges", searchParamPriceRanges);
            }
            filterFragment.setArguments(filterPaneBundle);
            FragmentTransaction fragmentTransaction = fragMan.beginTransaction();
            // The pane goes on the back stack, so the system back stack also removes it.
            fragmentTransaction.add(R.id.filterFragmentHolder, filterFragment).addToBackStack(null).commit();

            trackPageView("Business Filter");
        } else {
            if (filterFragment != null) {
                filterFragment.openFilterPane(false);
            }
        }
    }

    /**
     * Called by FilterFragment so that onFilterDisplay and onBackPressed know whether the pane is
     * showing.
     */
    public void filterStatus(Boolean openStatus) {
        isFilterPaneOpen = openStatus;
    }

    /**
     * Null or unknown sort names, a null price list and a distance of 0 keep the current values;
     * e.g. ("distance", ["$", "$$"], 10) sets SORT_DISTANCE, prices "$,$$" and distance 10, then
     * searches.
     */
    public void onFilterSelected(String filteredSort, ArrayList<String> filteredPrice, int filteredDistance) {
        if (filteredSort != null) {
            if (filteredSort.contentEquals(FILTER_CASHBACK)) {
                searchParamSort = SearchSort.SORT_CASH_BACK;
            } else if (filteredSort.contentEquals(FILTER_DISTANCE)) {
                searchParamSort = SearchSort.SORT_DISTANCE;
            } else if (filteredSort.contentEquals(FILTER_RATING)) {
                searchParamSort = SearchSort.SORT_RATING;
            }
        }
        if (filteredPrice != null) {
            searchParamPriceRanges.clear();
            // The price list is replaced by a copy, so later changes to the fragment's list do not
            // reach the search.
            searchParamPriceRanges = new ArrayList<String>(filteredPrice);
        }
        if (filteredDistance != 0) {
            searchParamDistance = filteredDistance;
        }
        updateRestaurants();
    }

    public void onSearchPaneDisplay(String value) {
        FragmentTransaction fragmentTransaction = fragMan.beginTransaction();
        // Any value other than "close" opens a new search pane; "close" removes the one opened
        // last.
        if (value != "close") {
            searchFragment = new SearchFragment();
            fragmentTransaction.add(R.id.searchFragmentHolder, searchFragment).addToBackStack(null).commit();
        } else {
            fragmentTransaction.remove(searchFragment).commit();
        }

        trackPageView("Business Search");
    }

    /**
     * Null arguments keep the previous term or location. A non-blank term switches the sort to
     * relevance, and the switch stays for later searches until a filter sort is chosen.
     */
    public void onSearchEntered(String term, String location) {
        if (term != null) {
            searchParamQuery = term;
            if (term.trim().length() > 0) {
                searchParamSort = SearchSort.SORT_BEST_MATCH;
            }
        }
        if (location != null) {
            searchParamQueryLocation = location;
        }
        updateRestaurants();
    }

    /**
     * Same rules as onSearchEntered, plus a non-null category replaces the current one.
     */
    public void onCategorySelected(String category, String term, String location) {
        if (category != null) {
            searchParamCategory = category;
        }
        if (term != null) {
            searchParamQuery = term;
            if (term.trim().length() > 0) {
                searchParamSort = SearchSort.SORT_BEST_MATCH;
            }
        }
        if (location != null) {
            searchParamQueryLocation = location;
        }
        updateRestaurants();
    }

    /**
     * Every parameter change goes through this method, so each change starts a fresh search on the
     * thread pool.
     */
    public void updateRestaurants() {
        new SearchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void businessSelected(RestBusiness business) {
        Intent intent = new Intent(MainActivity.this, BusinessProfileActivity.class);
        intent.putExtra("businessId", business.id.toString());
        intent.putExtra("distance", business.distance);
        intent.putExtra("isBusinessClosed", business.closed);
        // Started for a result, so onActivityResult can tell a return from the profile by
        // RETURN_FROM_BUSINESS_PROFILE.
        startActivityForResult(intent, RETURN_FROM_BUSINESS_PROFILE);
    }

    /**
     * A closed business gets the grey circle and empty offer texts, so a reused row does not keep
     * the previous business's offer.
     */
    private void setBackgroundCircle(BusinessViewHolder viewHolder, boolean closed) {
        RelativeLayout rl = viewHolder.rlCashBackContainer;
        if (closed) {
            rl.setBackgroundResource(R.drawable.circle_grey_closed);
            viewHolder.business_cashBack.setText("");
            viewHolder.business_cashBack_time.setText("");
        } else {
            rl.setBackgroundResource(R.drawable.circle_green);
        }

    }
    /**
     * Row views cached in the row's tag so getView does not search the layout again; position is
     * rewritten on every bind.
     */
    protected static class BusinessViewHolder {
        public int position;
        public HorizontalScrollView hsc;
        public LinearLayout llBusinessImages;
        public String[] imageList;
        public MoglFontTextView businessName;
        public MoglFontTextView categoryAndDistance;
        public RelativeLayout business_data;
        public RelativeLayout rlCashBackContainer;
        public TextView business_cashBack;
        public TextView business_cashBack_time;
        public ImageView business_stars;
        public RelativeLayout business_row_layout;
        public TextView tvGreenDollars;
        public TextView tvGrayDollars;
    }

    /**
     * The first call asks for the map asynchronously; later calls only clear the existing map.
     * onMapReady needs mlocation set, centres the camera on it at zoom 17, installs the info
     * window handling and re-adds stored markers.
     */
    public void loadMap() {
        if ( gMap == null) {
            try {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        gMap = googleMap;

                        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION);

                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            // The my-location layer is turned on only with fine location
                            // permission; the map's own location button stays hidden in favour of
                            // mapCenterLocation.
                            gMap.setMyLocationEnabled(true);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Toast.makeText(MainActivity.this.context,
                                    "Unable to provide map / location, permission was denied.  Consider granting this permission if you'd like this functionality.",
                                    Toast.LENGTH_LONG).show();
                        }

                        UiSettings mapSettings = gMap.getUiSettings();
                        mapSettings.setCompassEnabled(false);
                        mapSettings.setMyLocationButtonEnabled(false);
                        mapSettings.setZoomControlsEnabled(false);


                        latLng = new LatLng(mlocation.getLatitude(), mlocation.getLongitude());
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(17)
                                .build();

                        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        loadMarkers();
                        // Markers of icons that finished before the map was ready.
                        for (MarkerOptions marker : (showMapLogos ? cashBackMarkers : logoMarkers)) {
                            gMap.addMarker(marker);
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure getting the map fragment or requesting the map is logged and
                // reported with a short toast.
                e.printStackTrace();
                Toast.makeText(context, "Couldn't load map", Toast.LENGTH_SHORT).show();
            }
        } else {
            gMap.clear();
        }
    }

    /**
     * success uses the constructor with a list; that sets bizList, which getView reads.
     */
    protected class BusinessListAdapter extends ArrayAdapter<RestBusiness> {
        private ArrayList<RestBusiness> bizList;
        private int textViewResourceId;
        GestureDetector imageSwipeDetector;

        public BusinessListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, businesses);
            this.textViewResourceId = textViewResourceId;
            this.imageSwipeDetector = new GestureDetector(new ImageSwipeGestureDetector());
        }

        public BusinessListAdapter(Context context, int textViewResourceId, ArrayList<RestBusiness> businesses) {
            super(context, textViewResourceId, businesses);
            this.textViewResourceId = textViewResourceId;
            this.bizList = businesses;
            this.imageSwipeDetector = new GestureDetector(new ImageSwipeGestureDetector());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            final RestBusiness business = bizList.get(position);
            final BusinessViewHolder viewHolder;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(textViewResourceId, null);
                viewHolder = new BusinessViewHolder();
                viewHolder.business_row_layout = (RelativeLayout) view.findViewById(R.id.business_row_layout);
                viewHolder.businessName = (MoglFontTextView) view.findViewById(R.id.business_name);
                viewHolder.categoryAndDistance = (MoglFontTextView) view.findViewById(R.id.business_category_and_distance);
                viewHolder.hsc = (HorizontalScrollView) view.findViewById(R.id.hsc);
                viewHolder.llBusinessImages = (LinearLayout) view.findViewById(R.id.llBusinessImages);
                viewHolder.business_data = (RelativeLayout) view.findViewById(R.id.business_data);
                viewHolder.rlCashBackContainer = (RelativeLayout) view.findViewById(R.id.rlCashBackContainer);
                viewHolder.business_cashBack = (TextView) view.findViewById(R.id.business_cashBack);
                viewHolder.business_cashBack_time = (TextView) view.findViewById(R.id.business_cashBack_time);
                viewHolder.business_stars = (ImageView) view.findViewById(R.id.imgBusinessStars);
                viewHolder.tvGreenDollars = (TextView) view.findViewById(R.id.tv_green_dollars);
                viewHolder.tvGrayDollars = (TextView) view.findViewById(R.id.tv_gray_dollars);
                view.setTag(viewHolder);
            } else {
                viewHolder = (BusinessViewHolder) view.getTag();
            }
            viewHolder.position = position;
            // The image strip's view id becomes the business id.
            viewHolder.hsc.setId(business.id);
            viewHolder.hsc.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    lvBusinesses.requestLayout();
                    // Records which business and strip are touched before the shared swipe
                    // detector runs, since the detector reads both.
                    clickedBusiness = business;
                    gestureView = (HorizontalScrollView) v;
                    if (imageSwipeDetector.onTouchEvent(event)) {
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Snap to the nearest image
                        int scrollX = gestureView.getScrollX();
                        int featureWidth = v.getMeasuredWidth();
                        // Snaps to the nearest whole image: with width 1080, scrollX 600 gives
                        // (600 + 540) / 1080 = 1 and scrolls to 1080, while scrollX 500 gives 0
                        // and scrolls back to 0.
                        int activeImage = ((scrollX + (featureWidth/2))/featureWidth);
                        int scrollTo = activeImage*featureWidth;
                        gestureView.smoothScrollTo(scrollTo, 0);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Tapping the cash-back circle opens the schedule for this business, but only when it
            // has an id.
            viewHolder.rlCashBackContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                        if (business.id != null) {
                            Intent businessCashBackScheduleIntent = new Intent(MainActivity.this, BusinessCashBackScheduleActivity.class);
                            businessCashBackScheduleIntent.putExtra("businessId", String.valueOf(business.id));
                            startActivity(businessCashBackScheduleIntent);
                        }

                }
            });
            // A closed business gets the grey circle. Two or more offers show the count with
            // "Offers"; a single offer shows its text and time.
            if(business.offers != null) {
                if (business.closed ) {
                    setBackgroundCircle(viewHolder, true);
                } else {
                    setBackgroundCircle(viewHolder, false);
                    int bizOfferCount = business.offers.size();
                    String offerNum = String.valueOf(bizOfferCount);
                    if (bizOfferCount > 1) {
                        viewHolder.business_cashBack.setTag(offerNum);
                        viewHolder.business_cashBack.setText(offerNum);
                        viewHolder.business_cashBack_time.setText("Offers");

                    } else if (bizOfferCount == 1) {
                        OffersHelper offersHelper = new OffersHelper();
                        RestOffer offer =  business.offers.get(0);

                        if(offer != null) {
                            viewHolder.business_cashBack_time.setText(offersHelper.getOfferTimeTextStringForMainActivity(offer));
                            String offerString = offersHelper.getOfferString(offer);
                            viewHolder.business_cashBack.setTag(offerString);
                            viewHolder.business_cashBack.setText(offerString);
                        }
                    }

                    // The pulse plays only when part of the cash-back circle is visible. It scales
                    // 1 to 1.5 about the circle's centre over 300 ms and repeats once in reverse,
                    // so it shrinks back.
                    if (viewHolder.rlCashBackContainer.getLocalVisibleRect(scrollBounds)) {
                        ScaleAnimation growCircleAnim = new ScaleAnimation(1, (float) 1.5, 1,  (float) 1.5, viewHolder.rlCashBackContainer.getWidth() / 2, viewHolder.rlCashBackContainer.getHeight() / 2);
                        growCircleAnim.setDuration(300);
                        growCircleAnim.setRepeatCount(1);
                        growCircleAnim.setRepeatMode(Animation.REVERSE);
                        viewHolder.rlCashBackContainer.startAnimation(growCircleAnim);
                    }
                }
            }
            // Only the first photo is loaded here, at full screen width and maxBusRowHeight;
            // further photos are added one per touch by ImageSwipeGestureDetector.onDown.
            if (business.medias.length > 0) {
                try {
                    if (viewHolder.position == position) {
                        viewHolder.llBusinessImages.removeAllViews();
                        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(screenWidth, maxBusRowHeight);
                        ImageView image = new ImageView(context);
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        image.setTag(business.medias[0].mediumUrl.toString());
                        image.setLayoutParams(llParams);
                        // The URL is also the image's tag, so the fetcher can be matched to the
                        // view it fills.
                        mImageFetcher.loadImage(business.medias[0].mediumUrl.toString(), image, false);
                        viewHolder.llBusinessImages.addView(image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MOGL", "Error downloading image. e: " + e.getMessage());
                }
            }
            viewHolder.businessName.setText(business.name);
            // Distance is shown with at most two decimals, then the category, e.g. 1.23456 and
            // "Pizza" become "1.23 mi Pizza".
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(2);
            StringBuilder sb = new StringBuilder();
            if (business.distance != null)  {
                sb.append(formatter.format(business.distance));
                sb.append(" mi ");
            }
            if (business.primaryCategory != null) {
                sb.append(business.primaryCategory);
            }
            viewHolder.categoryAndDistance.setText(sb.toString());
            new StarRatings(viewHolder.business_stars, business.rating, true);
                // Tapping the stars opens the web view on the URL that YelpUtil builds from the
                // business's yelpId.
                viewHolder.business_stars.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, YelpWebViewActivity.class);
                        intent.putExtra("url", new YelpUtil().makeYelpUrlString(business.yelpId));
                        startActivity(intent);
                    }
                });
            try {
                // Green dollars show the price level and grey dollars the rest up to four, e.g.
                // "$$" gives green "$$" and grey "$$"; other values keep the texts already in the
                // row, and any exception here is only logged.
                if (!business.priceRange.isEmpty() && business.priceRange != null) {
                    if (business.priceRange.contentEquals("$")) {
                        viewHolder.tvGreenDollars.setText("$");
                        viewHolder.tvGrayDollars.setText("$$$");
                    } else if (business.priceRange.contentEquals("$$")) {
                        viewHolder.tvGreenDollars.setText("$$");
                        viewHolder.tvGrayDollars.setText("$$");
                    } else if (business.priceRange.contentEquals("$$$")) {
                        viewHolder.tvGreenDollars.setText("$$$");
                        viewHolder.tvGrayDollars.setText("$");
                    } else if (business.priceRange.contentEquals("$$$$")) {
                        viewHolder.tvGreenDollars.setText("$$$$");
                        viewHolder.tvGrayDollars.setText("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // maxBusDataHeight follows the last laid-out data block and becomes the row height
            // when rows collapse.
            viewHolder.business_data.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    maxBusDataHeight = v.getHeight();
                }
            });
            return view;
        }
    }

    /**
     * One detector serves every row of an adapter; it acts on gestureView and clickedBusiness as
     * set by the row touch listener just before.
     */
    public class ImageSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Each touch-down adds one more image view while the strip has fewer views than the
            // business has photos, so photos load only as the user starts swiping.
            LinearLayout ll = (LinearLayout) gestureView.getChildAt(0);
            if (clickedBusiness != null && (clickedBusiness.medias.length > ll.getChildCount())) {
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(screenWidth, maxBusRowHeight);
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(llParams);
                image.setTag(clickedBusiness.medias[ll.getChildCount() - 1].mediumUrl.toString());
                ll.addView(image);
                try {
                    mImageFetcher.loadImage(clickedBusiness.medias[ll.getChildCount() - 1].mediumUrl.toString(), image, false);
                } catch (Exception ex) {
                    Log.d("thread", "unable to load image " + clickedBusiness.medias[ll.getChildCount() - 1].mediumUrl.toString());
                    ex.printStackTrace();
                }
            }
            // Returning true on down lets the detector go on to report flings and taps for this
            // gesture.
            return true;

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on the photo strip opens the business profile.
            businessSelected(clickedBusiness);
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            // A swipe left moves one image forward and stops at the last, a swipe right moves one
            // back and stops at 0; e.g. with 3 images and index 2, another swipe left stays on 2
            // and scrolls to 2 * width.
            if((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                LinearLayout ll = (LinearLayout) gestureView.getChildAt(0);
                int featureWidth = gestureView.getMeasuredWidth();
                mActiveFeature = (mActiveFeature < (ll.getChildCount() - 1)) ? mActiveFeature + 1 : ll.getChildCount() - 1;
                gestureView.smoothScrollTo(mActiveFeature*featureWidth, 0);
                handled = true;
            } else if((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                int featureWidth = gestureView.getMeasuredWidth();
                mActiveFeature =( mActiveFeature > 0)? mActiveFeature - 1:0;
                gestureView.smoothScrollTo(mActiveFeature*featureWidth, 0);
                handled = true;
            }
            return handled;
        }
    }

    /**
     * onPreExecute builds searchParams on the UI thread, doInBackground sends them, and success,
     * fail and always update the screen.
     */
    private class SearchAsyncTask extends ClientTask<RestSearch<RestBusiness>> {
        Map<String, Object> searchParams = new HashMap<String, Object>();
        /**
         * Shows "Still working..." every 7 seconds, from 7 seconds after start, until always
         * cancels it.
         */
        Timer resultsTimer = new Timer();

        public SearchAsyncTask() {
            super();
        }

        /**
         * Sets the activity-wide zoomedSearch, so a redo search keeps the camera where the user
         * moved it.
         */
        public SearchAsyncTask(boolean zoomed){
            super();
            zoomedSearch = zoomed;
        }

        @Override
        protected void onPreExecute() {
            // A distance of 0 left by an earlier Bookmarks search goes back to 5 first; Bookmarks
            // sets 0 again below.
            if (searchParamDistance == 0) {
                searchParamDistance = 5;
            }
            // With no network, none of the loading screen or the parameters are set up here.
            if (isNetworkConnected()) {
                businesses = new ArrayList<RestBusiness>();
                JSONObject props = new JSONObject();
                llNoResults.setVisibility(View.GONE);
                llLoading.setVisibility(View.VISIBLE);
                steamAnimation.start();
                random = new Random();
                // nextInt(4) gives 0 to 3, plus 1 gives 1 to 4, one value per loader image.
                loaderImageNumber = random.nextInt(max - min + 1) + min;
                switch (loaderImageNumber) {
                    case 1:
                        loaderImage = getResources().getDrawable(R.drawable.loader1);
                        break;
                    case 2:
                        loaderImage = getResources().getDrawable(R.drawable.loader2);
                        break;
                    case 3:
                        loaderImage = getResources().getDrawable(R.drawable.loader3);
                        break;
                    case 4:
                        loaderImage = getResources().getDrawable(R.drawable.loader4);
                        break;
                    default:
                        loaderImage = getResources().getDrawable(R.drawable.loader2);
                }
                imgLoader.setBackgroundDrawable(loaderImage);
                tvLoading.setText("Loading...");
                resultsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TimerMethod();
                    }
                }, 7000, 7000);
                // Reconnects the location client if it has dropped, without waiting for it.
                if (!mLocationClient.isConnected()) {
                    mLocationClient.connect();
                }
                // "All" sends no category; Bookmarks also drops the radius and searches around the
                // current position.
                if (!searchParamCategory.equals(ALL_CATEGORIES)) {
                    searchParams.put("categories", searchParamCategory);
                    if (searchParamCategory.contentEquals("Bookmarks")) {
                        searchParamDistance = 0;
                        searchParamQueryLocation = "Current Location";
                    }
                    try {
                        props.put("Search Category", searchParamCategory);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                searchParams.put("page", searchParamPage);
                searchParams.put("distance", searchParamDistance);
                try {
                    props.put("Search Distance", searchParamDistance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A typed location other than "Current Location" goes to the server as text;
                    // otherwise the lat and long of mlocation are sent, which after a redo search
                    // is the map centre.
                    if (searchParamQueryLocation != null
                            && searchParamQueryLocation.trim().length() > 0
                            && !searchParamQueryLocation.contentEquals("Current Location")) {
                        searchParams.put("queryLocation", searchParamQueryLocation);
                        props.put("Search Location", searchParamQueryLocation);
                    } else {
                        searchParams.put("lat", mlocation.getLatitude());
                        searchParams.put("long", mlocation.getLongitude());
                    }
                    if (searchParamQuery != null
                            && searchParamQuery.trim().length() > 0) {
                        // Quotes, commas, ampersands and slashes are stripped before URL encoding,
                        // e.g. "Joe's & Co" becomes "Joes  Co".
                        searchParamQuery = searchParamQuery.replaceAll(CLEAN_QUERY_REGEX, "");
                        // The cleaned term is written back to searchParamQuery, so later searches
                        // reuse it, and URL encoding turns spaces into plus signs, e.g. "Joes  Co"
                        // becomes "Joes++Co".
                        searchParams.put("query", URLEncoder.encode(searchParamQuery, "utf-8"));
                        props.put("Search Query", searchParamQuery);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Maps the sort value to the server's sort name; the default branch sends
                // distance.
                switch (searchParamSort) {
                    case SORT_ABC:
                        searchParams.put("sort", "abc_asc");
                        break;
                    case SORT_BEST_MATCH:
                        searchParams.put("sort", "relevance");
                        break;
                    case SORT_DISTANCE:
                        searchParams.put("sort", "distance");
                        break;
                    case SORT_JACKPOT:
                        searchParams.put("sort", "jackpot_desc");
                        break;
                    case SORT_CASH_BACK:
                        searchParams.put("sort", "cashback");
                        break;
                    case SORT_RATING:
                        searchParams.put("sort", "rating");
                        break;
                    default:
                        searchParams.put("sort", "distance");
                }
                // Joins the price ranges and drops the trailing comma, e.g. ["$", "$$"] gives
                // "$,$$," and then "$,$$".
                if (searchParamPriceRanges != null && !searchParamPriceRanges.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String s : searchParamPriceRanges) {
                        sb.append(s + ",");
                    }
                    sb.deleteCharAt(sb.length() -1);
                    searchParams.put("priceRanges", sb.toString());
                    try {
                        props.put("Search Price Range", sb.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    props.put("Search Sort", searchParams.get("sort"));
                    if (mapExpanded) {
                        props.put("Search View", "Map View");
                    } else if (isPhotoView) {
                        props.put("Search View", "Photo View");
                    } else if (!isPhotoView) {
                        props.put("Search View", "List View");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void success(RestSearch<RestBusiness> response) {
            // Removing the header before adding it keeps one header after repeated searches.
            lvBusinesses.removeHeaderView(emptyHeaderView);
            lvBusinesses.addHeaderView(emptyHeaderView);
            // Businesses and both marker lists empty before refilling, and loadMap clears the old
            // markers from the map.
            businesses.clear();
            logoMarkers.clear();
            cashBackMarkers.clear();
            loadMap();
            mapRedoSearch.setText("Redo Search Here");
            if (response.hits > 0) {
                double margin = 1.3;
                maxBusRowHeight = (int) (screenWidth / margin);
                boundsBuilder = new LatLngBounds.Builder();
                for (RestBusiness business : response.results) {
                    // Appends at the end, so a business's position here equals its list row and
                    // the snippet of its markers.
                    businesses.add(businesses.size(), business);
                    boundsBuilder.include(new LatLng(business.latitude, business.longitude));
                    try {
                        // One icon download per business; a failure starting it is logged and
                        // leaves that business without markers.
                        DownloadMapIconAsyncTask mapIconDownloadTask = new DownloadMapIconAsyncTask(business, business.thumbnailUrl.toString(), true);
                        mapIconDownloadTask.executeOnExecutor(THREAD_POOL_EXECUTOR, business.thumbnailUrl.toString());
                    } catch (Exception e) {
                        Log.e("MOGL", "Error downloading icon.");
                    }
                }
                try {
                    lvBusinesses.setAdapter(new BusinessListAdapter(context, R.layout.business_row_layout, businesses));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A normal search fits all results with 50 px padding; on first load the
                    // finish callback then scrolls the camera by map height / 2 - strip height,
                    // e.g. 800 - 288 = 512 px.
                    if (!zoomedSearch) {
                        bounds = boundsBuilder.build();
                        GoogleMap.CancelableCallback finishCallback = new GoogleMap.CancelableCallback(){
                            @Override
                            public void onFinish() {
                                gMap.animateCamera(CameraUpdateFactory.scrollBy(0, mapContents.getHeight()/2 - mapStartingHeight));

                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50), (afterInitialMapLoad ? null : finishCallback));
                    } else {
                        mapRedoSearch.setText("Redo Search Here");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // List gestures, the map tap and the header tap are wired only when there are
                // results.
                lvBusinesses.setVisibility(View.VISIBLE);
                mapContents.setVisibility(View.VISIBLE);
                mapButtons.setVisibility(View.VISIBLE);
                llLoading.setVisibility(View.GONE);
                steamAnimation.stop();
                lvBusinesses.setOnScrollListener(lvBusinessesScrollListener);
                lvBusinesses.setOnTouchListener(lvBusinessesTouchListener);
                mapContents.setOnClickListener(mapExpandClickListener);
                emptyHeaderView.setOnClickListener(mapExpandClickListener);
            } else {
                llLoading.setVisibility(View.GONE);
                steamAnimation.stop();
                afterInitialMapLoad = false;
                emptyHeaderView.setOnClickListener(null);
                lvBusinesses.setOnTouchListener(null);
                lvBusinesses.setOnScrollListener(null);
                lvBusinesses.setVisibility(View.GONE);
                mapContents.setVisibility(View.VISIBLE);
                mapContents.setOnClickListener(null);
                mapButtons.setVisibility(View.GONE);
                llNoResults.setVisibility(View.VISIBLE);
                llNoResults.setY(mapStartingHeight);
            }
        }

        @Override
        public void fail(RestMeta meta) {
            llLoading.setVisibility(View.GONE);
            steamAnimation.stop();
            afterInitialMapLoad = false;
            emptyHeaderView.setOnClickListener(null);
            lvBusinesses.setOnTouchListener(null);
            lvBusinesses.setOnScrollListener(null);
            lvBusinesses.setVisibility(View.GONE);
            mapContents.setVisibility(View.VISIBLE);
            mapContents.setOnClickListener(null);
            llNoResults.setVisibility(View.VISIBLE);
            llNoResults.setY(mapStartingHeight);
        }

        @Override
        public RestResponse<RestSearch<RestBusiness>> doInBackground() {
            return client.venuesSearch(searchParams);
        }

        @Override
        public void always() {
            super.always();
            resultsTimer.cancel();
            // The wrapped adapter counts the header too, so 2 means one business; a white footer
            // of row height pads below that single row.
            if((lvBusinesses.getAdapter() != null) && !lvBusinesses.getAdapter().isEmpty())  {
                if (lvBusinesses.getAdapter().getCount() == 2) {
                    TextView emptyFooterView = new TextView(context);
                    emptyFooterView.setWidth(screenWidth);
                    emptyFooterView.setHeight(maxBusRowHeight);
                    emptyFooterView.setTag("emptyFooterView");
                    emptyFooterView.setBackgroundColor(getResources().getColor(R.color.white));
                    lvBusinesses.addFooterView(emptyFooterView);
                }
            }
            lvBusinesses.getHitRect(scrollBounds);
        }
    }

    /**
     * "expand" sets full-photo height and anything else the data-only height; the new height is
     * applied later by scaleCleanUp. isScaling clears only when at least one business row is on
     * screen.
     */
    public void resizeRows(String action) {
        for (int i = 0; i < lvBusinesses.getChildCount(); i++) {
            lvBusinesses.scrollBy(0,0);
            // Header and footer are skipped by tag; every other child must carry a tag, which rows
            // get from their view holder.
            if (lvBusinesses.getChildAt(i).getTag().toString().contentEquals("emptyHeaderView") || lvBusinesses.getChildAt(i).getTag().toString().contentEquals("emptyFooterView")) {
                continue;
            } else {
                if (action.contentEquals("expand")) {
                    rowHeight = maxBusRowHeight;
                    isPhotoView = true;
                } else {
                    rowHeight = maxBusDataHeight;
                    isPhotoView = false;
                }
                isScaling = false;
            }
        }
    }

    /**
     * Gives every visible business row the rowHeight chosen by resizeRows, skipping the header and
     * footer, and only resets rows whose height differs.
     */
    public void scaleCleanUp() {
        for(int i = 0; i < lvBusinesses.getChildCount(); i++) {
            if ((lvBusinesses.getChildAt(i).getLayoutParams().height != rowHeight) && (!lvBusinesses.getChildAt(i).getTag().toString().contentEquals("emptyHeaderView")) && (!lvBusinesses.getChildAt(i).getTag().toString().contentEquals("emptyFooterView"))) {
                lvBusinesses.getChildAt(i).getLayoutParams().height = rowHeight;
                lvBusinesses.getChildAt(i).setLayoutParams(lvBusinesses.getChildAt(i).getLayoutParams());
            }
            lvBusinesses.requestLayout();
        }

    }

    /**
     * Nudges the list by one pixel and forces a new layout and redraw.
     */
    public void scrollabit() {
        lvBusinesses.scrollBy(0,1);
        lvBusinesses.requestLayout();
        lvBusinesses.invalidate();
    }

    /**
     * The constructor sets the activity's showMap, so the direction comes from the animation built
     * last. With moveList false only the map buttons fade.
     */
    public class ShowMapAnimation extends Animation {
        View view;
        Boolean moveList;
        public ShowMapAnimation(View view, boolean show, boolean moveList) {
            this.view = view;
            showMap = show;
            this.moveList = moveList;
            setDuration(mapExpandDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if(showMap) {
                // Because the current Y is read again each frame the motion is not linear, but at
                // t = 1 the top lands at height - header - strip / 3, e.g. 1600 - 288 - 96 = 1216.
                float listY = lvBusinesses.getY() + (lvBusinesses.getHeight() -lvBusinesses.getY() - emptyHeaderView.getHeight() - mapStartingHeight/3) * interpolatedTime;
                if (moveList) {
                    lvBusinesses.setY(listY);
                }
                mapButtons.setAlpha(interpolatedTime);
            } else {
                if (moveList) {
                    // Multiplying the current y by (1 - t) every frame reaches exactly 0 at t = 1.
                    // With moveList false only the buttons fade and the list stays put.
                    lvBusinesses.setY(lvBusinesses.getY()*(1-interpolatedTime));
                }
                mapButtons.setAlpha(1 - interpolatedTime);
            }
        }
    }

    /**
     * Returns the list top to 0 over 300 ms by scaling the current offset by (1 - t) each frame.
     */
    public class BounceMapAnimation extends Animation {
        View view;
        public BounceMapAnimation(ListView listView) {
            view = listView;
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            view.setY(lvBusinesses.getY()*(1-interpolatedTime));
        }
    }

    /**
     * Clears the map and installs an info window built from businesses at the marker's snippet
     * index; tapping the window opens that business's profile.
     */
    public void loadMarkers() {
        if (gMap != null) {
            gMap.clear();
            GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
                View infoWindowView;
                @Override
                public View getInfoWindow(Marker marker) {
                    // While the window is open the last built view is returned; otherwise a new
                    // view is inflated and filled.
                    if (marker.isInfoWindowShown()) {
                        return infoWindowView;

                    } else {
                        infoWindowView = getLayoutInflater().inflate(R.layout.info_window_layout, null);
                        if (businesses.size() > 0 && businesses != null) {
                            try {
                                // The snippet is the business's index when the marker was built; a
                                // snippet that is not a number is logged and an empty window is
                                // shown.
                                final RestBusiness biz = businesses.get(Integer.parseInt(marker.getSnippet()));
                                RelativeLayout rlCashBackContainer = (RelativeLayout) infoWindowView.findViewById(R.id.rlCashBackContainer);
                                TextView business_cashBack = (TextView) infoWindowView.findViewById(R.id.business_cashBack);
                                TextView business_cashBack_time = (TextView) infoWindowView.findViewById(R.id.business_cashBack_time);
                                MoglFontTextView name = (MoglFontTextView) infoWindowView.findViewById(R.id.info_window_business_name);
                                MoglFontTextView category = (MoglFontTextView) infoWindowView.findViewById(R.id.info_window_category);
                                MoglFontTextView distance = (MoglFontTextView) infoWindowView.findViewById(R.id.info_window_distance);
                                ImageView stars = (ImageView) infoWindowView.findViewById(R.id.info_window_stars);
                                ImageView dollarSigns = (ImageView) infoWindowView.findViewById(R.id.info_window_dollar_signs);

                                // A closed business shows "Closed"; otherwise the offer count or
                                // the single offer text, as in the list rows.
                                int bizOfferCount = biz.offers.size();
                                String offerNum = String.valueOf(bizOfferCount);
                                if (biz.closed) {
                                    business_cashBack.setText("Closed");
                                } else {
                                    if (bizOfferCount > 1) {
                                        business_cashBack.setText(offerNum);
                                        business_cashBack_time.setText("Offers");

                                    } else if (bizOfferCount == 1) {
                                        OffersHelper offersHelper = new OffersHelper();
                                        RestOffer offer =  biz.offers.get(0);

                                        if(offer != null) {
                                            business_cashBack_time.setText(offersHelper.getOfferTimeTextStringForMainActivity(offer));
                                            String offerString = offersHelper.getOfferString(offer);
                                            business_cashBack.setText(offerString);
                                        }
                                    }
                                }

                                rlCashBackContainer.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        if (biz.id != null) {
                                            Intent businessCashBackScheduleIntent = new Intent(MainActivity.this, BusinessCashBackScheduleActivity.class);
                                            businessCashBackScheduleIntent.putExtra("businessId", String.valueOf(biz.id));
                                            startActivity(businessCashBackScheduleIntent);
                                        }
                                    }
                                });
                                name.setText(biz.name);
                                category.setText(biz.primaryCategory);
                                NumberFormat numberFormat = NumberFormat.getInstance();
                                numberFormat.setMaximumFractionDigits(2);
                                if (biz.distance != null) {
                                    distance.setText(", " + numberFormat.format(biz.distance) + " mi");
                                }
                                new StarRatings(stars, biz.rating, true);
                                // The number of dollar signs picks the image, 1 to 4; longer
                                // strings keep the layout's default image.
                                if (biz.priceRange != null && biz.priceRange.length() > 0) {

                                    switch (biz.priceRange.length()) {
                                        case 0:
                                            dollarSigns.setImageResource(R.drawable.dollar_sign_0);
                                            break;
                                        case 1:
                                            dollarSigns.setImageResource(R.drawable.dollar_sign_1);
                                            break;
                                        case 2:
                                            dollarSigns.setImageResource(R.drawable.dollar_sign_2);
                                            break;
                                        case 3:
                                            dollarSigns.setImageResource(R.drawable.dollar_sign_3);
                                            break;
                                        case 4:
                                            dollarSigns.setImageResource(R.drawable.dollar_sign_4);
                                            break;
                                    }

                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return infoWindowView;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // Returning null here leaves the whole window to getInfoWindow.
                    return null;
                }
            };
            gMap.setInfoWindowAdapter(infoWindowAdapter);
            gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    RestBusiness biz = businesses.get(Integer.parseInt(marker.getSnippet()));
                    businessSelected(biz);
                }
            });
        }
    }

    /**
     * Downloads a business thumbnail and draws two pins from it, a logo pin and a green cash-back
     * pin, stores both marker options and adds the one for the current toggle state to the map.
     */
    public class DownloadMapIconAsyncTask extends AsyncTask<String, Void, Bitmap> {

        private RestBusiness business;
        private String url;
        private final DataService dataService = DataService.getInstance();
        private boolean isInfoWindow;
        public DownloadMapIconAsyncTask() {
            super();
        }
        public DownloadMapIconAsyncTask(RestBusiness business, String url, boolean circle) {
            this.business = business;
            this.url = url;

        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // The URL passed to execute replaces the one given to the constructor.
            url = strings[0];
            return dataService.getBitmap(url);
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A business of an earlier search, no longer in the list, gets no marker.
            if (isCancelled() || !businesses.contains(business)){
                bitmap = null;
            }
            if (bitmap != null) {
                // The icon is scaled by density / 2 and the pin is the icon plus 10 dp wide and 15
                // dp high; e.g. at density 3 a 100 px icon becomes 150 px and the pin 180 by 195
                // px, with the icon drawn at (15, 12).
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * (context.getResources().getDisplayMetrics().density/2)), (int) (bitmap.getHeight() * (context.getResources().getDisplayMetrics().density/2)), false);
                final Bitmap overlay = Bitmap.createBitmap((int) (bitmap.getWidth() + (10 * context.getResources().getDisplayMetrics().density)), (int) (bitmap.getHeight() + (15 * context.getResources().getDisplayMetrics().density)), bitmap.getConfig());
                final Bitmap mapIcon = DataService.getRoundedCornerBitmap(bitmap, ((bitmap.getHeight() * context.getResources().getDisplayMetrics().density)/2));
                Bitmap mapPin = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin);
                mapPin = Bitmap.createScaledBitmap(mapPin, (int) (bitmap.getWidth() + (10 * context.getResources().getDisplayMetrics().density)), (int) (bitmap.getHeight() + (15 * context.getResources().getDisplayMetrics().density)), false);
                Canvas comboImage = new Canvas(overlay);
                comboImage.drawBitmap(mapPin, 0, 0, null);
                comboImage.drawBitmap(mapIcon, (5 * context.getResources().getDisplayMetrics().density), (4 * context.getResources().getDisplayMetrics().density), null);
                MarkerOptions logoMarker = new MarkerOptions()
                        .position(new LatLng(business.latitude, business.longitude))
                        .title(business.name)
                        .snippet(String.valueOf(businesses.indexOf(business)))
                        .icon(BitmapDescriptorFactory.fromBitmap(overlay));
                logoMarkers.add(logoMarker);

                // Percentage markers
                Bitmap greenCircle = BitmapFactory.decodeResource(getResources(), R.drawable.circle_green);
                // The green circle is copied into a mutable ARGB bitmap and scaled to the icon
                // size, so it covers the same spot as the logo.
                Bitmap mutableGreenCircle = greenCircle.copy(Bitmap.Config.ARGB_8888, true);
                greenCircle = Bitmap.createScaledBitmap(mutableGreenCircle, bitmap.getWidth(), bitmap.getHeight(), false);
                // The cash-back pin is drawn on its own bitmap, so the logo pin keeps its image.
                final Bitmap cashBackOverlay = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), overlay.getConfig());
                Canvas greenCircleCanvas = new Canvas(cashBackOverlay);
                greenCircleCanvas.drawBitmap(mapPin, 0, 0, null);
                greenCircleCanvas.drawBitmap(greenCircle, (5 * context.getResources().getDisplayMetrics().density), (4 * context.getResources().getDisplayMetrics().density), null);
                Paint textPaint = new Paint();
                textPaint.setColor(Color.WHITE);
                textPaint.setAntiAlias(true);
                // Percentage text is white, 18 dp, anti-aliased and centred on the pin's middle.
                textPaint.setTextSize(18 * context.getResources().getDisplayMetrics().density);
                textPaint.setTextAlign(Paint.Align.CENTER);

                // Each active reward draws its percentage 5 dp above centre and its end time at 40
                // dp; with no rewards, the default discount and "All Day" are drawn instead.
                if (business.rewards != null && business.rewards.size() > 0) {
                    for (RestVariableReward reward : business.rewards) {
                        if (reward.active) {
                            greenCircleCanvas.drawText(reward.discount.intValue() + "%", greenCircleCanvas.getWidth() / 2, ((greenCircleCanvas.getHeight() / 2) - (5 * context.getResources().getDisplayMetrics().density)), textPaint);
                            textPaint.setTextSize(9 * context.getResources().getDisplayMetrics().density);
                            greenCircleCanvas.drawText(new FormatCashBackTime().formatCashBackTime(reward.endsAt.intValue()), greenCircleCanvas.getWidth() / 2, (40 * context.getResources().getDisplayMetrics().density), textPaint);
                        }
                    }
                } else {
                    greenCircleCanvas.drawText(String.valueOf(business.defaultDiscount) + "%", greenCircleCanvas.getWidth() / 2, ((greenCircleCanvas.getHeight() / 2) - (5 * context.getResources().getDisplayMetrics().density)), textPaint);
                    textPaint.setTextSize(9 * context.getResources().getDisplayMetrics().density);
                    greenCircleCanvas.drawText("All Day", greenCircleCanvas.getWidth() / 2, (40 * context.getResources().getDisplayMetrics().density), textPaint);
                }
                // Same position, title and snippet as the logo marker, so info windows and clicks
                // work the same in both styles.
                MarkerOptions cashBackMarker = new MarkerOptions()
                        .position(new LatLng(business.latitude, business.longitude))
                        .title(business.name)
                        .snippet(String.valueOf(businesses.indexOf(business)))
                        .icon(BitmapDescriptorFactory.fromBitmap(cashBackOverlay));

                cashBackMarkers.add(cashBackMarker);

                try {
                    // showMapLogos true means cash-back markers are currently shown. The catch
                    // covers a map that is not ready yet; onMapReady adds the marker then.
                    if (showMapLogos) {
                        gMap.addMarker(cashBackMarker);
                    } else {
                        gMap.addMarker(logoMarker);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the sign of each span change matters: any increase expands the rows, anything else
     * collapses them.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        int span;
        float listScaleStartPos;
        float busDataHeightPercentage = maxBusDataHeight * 100.0f / maxBusRowHeight / 100.0f;
        ScaleAnimation expandRow, shrinkRow;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            listScaleStartPos = lvBusinesses.getY();
            isScaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // E.g. fingers moving from 300 to 310 px apart give 10 and expand; a change of 0
            // counts as collapse.
            span = (int) (detector.getCurrentSpan() - detector.getPreviousSpan());
            lvBusinesses.scrollBy(0,0);
            if(span > 0){
                resizeRows("expand");
            } else {
                resizeRows("collapse");
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            lvBusinesses.scrollBy(0,0);
        }
    }

    /**
     * Drags the whole list down over the map while its first row is visible; a fling sends it back
     * to the top.
     */
    private class ListGestureDetector implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // E.g. lastRawY 500 and a new raw Y of 520 move the list 20 px down; the first event
            // after a reset only records its position.
            float scrollDistance = e2.getRawY() - lastRawY;
            if (lastRawY != 0) {
                if (firstVisibleListItem == 0) {
                    lvBusinesses.setY(lvBusinesses.getY() + scrollDistance);
                }
            }
            lastRawY = e2.getRawY();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A list pulled down snaps back to Y 0; otherwise its content scrolls back to the top.
            if (lvBusinesses.getY() > 0) {
                lvBusinesses.setY(0);
            } else {
                lvBusinesses.scrollTo(0,0);
            }
            lvBusinesses.requestLayout();
            return true;
        }
    }

    public void bounceMap() {
        Animation anim = new BounceMapAnimation(lvBusinesses);
        lvBusinesses.startAnimation(anim);
    }

    /**
     * Picks show or hide from mapExpanded, which changes only when the animation ends.
     */
    public void expandMap(Boolean moveList) {
        Animation anim;
        if (!mapExpanded) {
            anim = new ShowMapAnimation(lvBusinesses, true, moveList);
            anim.setAnimationListener(showMapListener);

        } else {
            anim = new ShowMapAnimation(lvBusinesses, false, moveList);
            anim.setAnimationListener(hideMapListener);
        }
        lvBusinesses.startAnimation(anim);
    }

    Animation.AnimationListener showMapListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Runs alongside the expand: the camera goes to the redo-search centre after a zoomed
            // search, otherwise to all results with 50 px padding.
            if (zoomedSearch) {
                gMap.animateCamera(CameraUpdateFactory.newLatLng(zoomedLatLng), mapExpandDuration, null);
            } else {
                gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50), mapExpandDuration, null);
            }
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            mapExpanded = true;
            mapCenterLocation.setOnClickListener(mapCenterLocationClickListener);
            mapRedoSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Takes the map point under the centre of the map view and writes it into
                    // mlocation, so the zoomed search sends it as lat and long.
                    zoomedLatLng = gMap.getProjection().fromScreenLocation(new Point(mapContents.getWidth() / 2, mapContents.getHeight() / 2));
                    mlocation.setLatitude(zoomedLatLng.latitude);
                    mlocation.setLongitude(zoomedLatLng.longitude);
                    mapRedoSearch.setText("Searching...");
                    new SearchAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            // With the map open, the header shrinks to 0 so the list has no gap above its first
            // row.
            emptyHeaderView.getLayoutParams().height = 0;
            emptyHeaderView.setLayoutParams(emptyHeaderView.getLayoutParams());
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    Animation.AnimationListener hideMapListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            try {
                // Scrolls the camera by half the map height minus half the strip, so the visible
                // part of the map stays centred; any failure is only logged.
                gMap.animateCamera(CameraUpdateFactory.scrollBy(0, mapContents.getHeight()/2 - mapStartingHeight/2), mapExpandDuration, null);
            } catch (Exception e){
                e.printStackTrace();
            }

            emptyHeaderView.getLayoutParams().height = mapStartingHeight;
            emptyHeaderView.setLayoutParams(emptyHeaderView.getLayoutParams());
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            mapExpanded = false;
            // While collapsed, both map buttons just open the map.
            mapCenterLocation.setOnClickListener(mapExpandClickListener);
            mapRedoSearch.setOnClickListener(mapExpandClickListener);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Returns true only when Play services report SUCCESS; an outdated version shows the platform
     * update dialog, and other errors show a dialog only when connectionResult holds an error.
     */
    private boolean servicesConnected() {
        int errorCode;
        Dialog errorDialog;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("Location Updates", "Google Play services is available.");
            return true;
        } else {
            if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 10).show();
                return false;
            }
            if (connectionResult != null) {
                errorCode = connectionResult.getErrorCode();
                Log.d("location", "errorCode: " + errorCode);
                errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } else {
                errorDialog = null;
            }
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(), "Location Updates");
            }
            return false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(context, "Location disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Location must be known before searching: startLocationUpdates fills mlocation when
     * permission is granted, and without it no search starts here.
     */
    @Override
    public void onConnected(Bundle bundle) {
        createLocationRequest();
        startLocationUpdates();
        if (mlocation != null) {
            new SearchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Starts at most one resolution; if its intent cannot be sent, the client simply
        // reconnects, and an error with no resolution is shown as a toast.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    mLocationClient.connect();
                }
            } else {
                Toast.makeText(context, "Location connection error: " + result.getErrorCode(), Toast.LENGTH_LONG).show();
                mResolvingError = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    /**
     * Wraps a dialog that was already built, so it can be shown through the fragment manager.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;
        public ErrorDialogFragment() {
            super();
        }
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    /**
     * Needs mLocationRequest from createLocationRequest first. With permission, the last fused fix
     * is used, or a fixed fallback with 1000 m accuracy, and updates are requested.
     */
    protected void startLocationUpdates() {

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            mlocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            if (mlocation == null) {
                Location location = new Location("Mogl Location");
                location.setAltitude(new Double("0"));
                location.setLatitude(new Double("32.715689"));
                location.setLongitude(new Double("-117.156633"));
                location.setAccuracy(new Float("1000"));
                mlocation = location;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
            mRequestingLocationUpdates = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ) {
                    Toast.makeText(MainActivity.this.context,
                            "Unable to provide map / location, permission was denied.  Consider granting this permission if you'd like this functionality.",
                            Toast.LENGTH_LONG).show();
        }
    }

    protected void stopLocationUpdates() {
        // Removes this listener's updates and allows onResume to ask again.
        LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        mRequestingLocationUpdates = false;
    }
    private void TimerMethod()
    {
        // The timer runs on its own thread, so the toast is posted to the UI thread.
        this.runOnUiThread(Timer_Tick);
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            Toast.makeText(context, "Still working...", Toast.LENGTH_SHORT).show();
        }
    };
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

    }

    @Override
    public void onLocationChanged(Location location) {
        // The circle is redrawn at each new location once the map is there.
        mlocation = location;
        // The next search sends this position unless a redo search or a typed location replaces
        // it.
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (gMap != null) {
            loadMapCircle();
        }
    }
    /**
     * Replaces the previous circle with one of 1609.34 m, one mile, around latLng; gMap.clear also
     * removes it until the next location update.
     */
    private void loadMapCircle() {
        if (circle != null) {
            circle.remove();
        }
        CircleOptions circleOptions = new CircleOptions()
                .center(latLng)   //set center
                .radius(1609.34)   //set radius in meters
                .fillColor(getResources().getColor(R.color.map_radius_fill_color))
                .strokeColor(getResources().getColor(R.color.map_stroke_color))
                .strokeWidth(2)
                .visible(true);
        circle = gMap.addCircle(circleOptions);
    }

}
