/*
 * Exercises the main screen's restaurant search under Robolectric: the list and map fill from a
 * placed device location, the search pane suggests categories, businesses and places, the filter
 * pane sorts and narrows, and row or marker taps open profile, schedule and review pages. Each
 * test opens the screen at chosen coordinates through openAt, then drives views and reads back row
 * names, map markers, circles and started intents. The helpers build rows straight from adapters
 * and join view texts, so checks compare plain strings. settle advances the main looper a full
 * second after steps that load results.
 */
package com.zaltavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.business.BusinessCashBackScheduleActivity;
import com.zaltavio.activity.business.YelpWebViewActivity;
import com.zaltavio.api.v2.model.RestBusiness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs J14–J21: the restaurant list and map of MainActivity, and the screens its rows open. */
public class SearchTest extends AppTest {

    /** Opens the list with the device at the given place. */
    private MainActivity openAt(double lat, double lng) {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return open(MainActivity.class, null);
    }

    private static void settle() {
        // Runs everything due on the main looper within one second; used after searches and picks
        // so posted result handling has run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The names on the list's rows, or none while the list is hidden. */
    private static List<String> names(MainActivity a) {
        ListView lv = a.findViewById(R.id.lvBusinesses);
        List<String> l = new ArrayList<String>();
        // The visibility check in the loop condition makes a hidden list yield an empty list at
        // once; rows with no business_name view, such as the header, are skipped.
        for (int i = 0; lv.getVisibility() == View.VISIBLE && i < lv.getAdapter().getCount(); i++) {
            TextView t = lv.getAdapter().getView(i, null, lv).findViewById(R.id.business_name);
            if (t != null) {
                l.add(t.getText().toString());
            }
        }
        return l;
    }

    /** The row shown at the given position (1 is the first business). */
    private static View row(MainActivity a, int position) {
        // getChildAt reads laid-out children, so position counts the header at 0 and only rows on
        // screen can be reached.
        return ((ListView) a.findViewById(R.id.lvBusinesses)).getChildAt(position);
    }

    private static View pane(MainActivity a) {
        // Tapping the header icon attaches the search fragment, whose view is returned so typing
        // and clicks go into the live pane.
        a.findViewById(R.id.imgHeaderIcon).performClick();
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.searchFragmentHolder).getView();
    }

    private static void type(View pane, int field, String text) {
        ((TextView) pane.findViewById(field)).setText(text);
        // Idles after the text change so any suggestions built from it are in place before items
        // reads them.
        idle();
    }

    private static List<String> items(View pane, int list) {
        ListView lv = pane.findViewById(list);
        List<String> l = new ArrayList<String>();
        // A list with no adapter yet gives an empty list instead of a null error; each entry is
        // all of a row's texts joined.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            l.add(text(lv.getAdapter().getView(i, null, lv)));
        }
        return l;
    }

    private static void pick(View pane, int list, int position) {
        ListView lv = pane.findViewById(list);
        // Passes the adapter-built view with position and id both equal to position, then settles
        // so a started search or screen has run.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        settle();
    }

    private static void searchFor(MainActivity a, String term) {
        View pane = pane(a);
        type(pane, R.id.etSearchTerm, term);
        pane.findViewById(R.id.btnSearch).performClick();
        settle();
    }

    private static GoogleMap map(MainActivity a) {
        // The array holds the map because the lambda can only write through an effectively final
        // variable; if getMapAsync has not called back before returning, this returns null.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        return m[0];
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down and event times are both now, at point (10, 10) with no modifier keys; normal
        // dispatch lets the view's own touch handling run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    @Test
    public void aLocationUpdateDrawsTheOneMileCircleThere() {
        MainActivity a = openAt(32.7157, -117.1566);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(32.72);
        l.setLongitude(-117.16);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
        List<Circle> circles = map(a).getCircles();
        assertEquals(1, circles.size());
        // 1609.34 metres is one mile; the zero tolerances demand the circle sit exactly on the
        // simulated fix, not on the starting one.
        assertEquals(1609.34, circles.get(0).getRadius(), 0);
        assertEquals(32.72, circles.get(0).getCenter().latitude, 0);
        assertEquals(-117.16, circles.get(0).getCenter().longitude, 0);
    }

    @Test
    public void listsAndMapsTheRestaurantsNearby() {
        MainActivity a = openAt(32.7157, -117.1566);
        assertEquals(Arrays.asList("Taco Sol", "Little Italy Pizzeria", "Gaslamp Fish House"), names(a));
        assertEquals(View.GONE, a.findViewById(R.id.llNoResults).getVisibility());
        assertEquals(3, map(a).getMarkers().size());
        // Markers follow list order, so marker 2 carries the third row's name.
        assertEquals("Gaslamp Fish House", map(a).getMarkers().get(2).getTitle());
    }

    @Test
    public void noResultsPanelResetsTheSearch() {
        MainActivity a = openAt(32.7157, -117.1566);
        // A term with no matches leaves the list empty and shows the no-results panel; tapping it
        // brings back the three nearby venues.
        searchFor(a, "sushi");
        assertTrue(names(a).isEmpty());
        View panel = a.findViewById(R.id.llNoResults);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        idle();
        assertEquals(3, names(a).size());
    }

    @Test
    public void searchesByTermAndLocation() {
        MainActivity a = openAt(40.7128, -74.006);
        View pane = pane(a);
        type(pane, R.id.etSearchTerm, "pizza");
        type(pane, R.id.etSearchLocation, "san");
        // Typing part of a place name lists Current Location first and matching places after it,
        // so index 1 picks the first real place.
        assertEquals(Arrays.asList("Current Location", "San Diego, CA"), items(pane, R.id.lvLocations));
        pick(pane, R.id.lvLocations, 1);
        pane.findViewById(R.id.btnSearch).performClick();
        settle();
        assertEquals(Arrays.asList("Little Italy Pizzeria"), names(a));
        // a venue found by place has no distance from the device
        View window = map(a).getInfoWindowAdapter().getInfoWindow(map(a).getMarkers().get(0));
        assertEquals("Little Italy Pizzeria", ((TextView) window.findViewById(R.id.info_window_business_name)).getText().toString());
    }

    @Test
    public void businessSuggestionOpensThatBusiness() {
        MainActivity a = openAt(32.7157, -117.1566);
        View pane = pane(a);
        type(pane, R.id.etSearchTerm, "gaslamp");
        // A term naming a business puts that business in the categories list, and picking it opens
        // its profile with the id as a string extra.
        assertEquals(Arrays.asList("Gaslamp Fish House"), items(pane, R.id.lvCategories));
        pick(pane, R.id.lvCategories, 0);
        Intent started = nextStarted();
        assertTrue(started.getComponent().getClassName().endsWith("BusinessProfileActivity"));
        assertEquals("6", started.getStringExtra("businessId"));
    }

    @Test
    public void emptySearchAsksForATermOrLocation() {
        MainActivity a = openAt(32.7157, -117.1566);
        pane(a).findViewById(R.id.btnSearch).performClick();
        // The alert is checked right after the click, with no idle, so the empty term and location
        // check must run synchronously.
        assertEquals("Please enter a search term or location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void shortTermShowsTheCategories() {
        View pane = pane(openAt(32.7157, -117.1566));
        // Two letters are enough to show the categories list while the locations list stays
        // hidden.
        type(pane, R.id.etSearchTerm, "ga");
        assertEquals(View.VISIBLE, pane.findViewById(R.id.lvCategories).getVisibility());
        assertEquals(View.GONE, pane.findViewById(R.id.lvLocations).getVisibility());
    }

    @Test
    public void browsesCategoriesAndBookmarks() {
        login("alice");
        MainActivity a = openAt(32.7157, -117.1566);
        View pane = pane(a);
        List<String> categories = items(pane, R.id.lvCategories);
        // A signed-in user gets Bookmarks and All at the top; other categories are found by name,
        // so their order does not matter here.
        assertEquals(Arrays.asList("Bookmarks", "All"), categories.subList(0, 2));
        pick(pane, R.id.lvCategories, categories.indexOf("Seafood"));
        assertEquals(Arrays.asList("Gaslamp Fish House"), names(a));
        // The pane is opened again for the second pick; position 0 is Bookmarks, which lists only
        // the bookmarked venue.
        pick(pane(a), R.id.lvCategories, 0);
        assertEquals(Arrays.asList("Harbor Sushi Bar"), names(a));
    }

    @Test
    public void closingTheSearchPaneRemovesIt() {
        MainActivity a = openAt(32.7157, -117.1566);
        pane(a);
        // Closing through the activity's callback must leave the search holder with no child
        // views.
        a.onSearchPaneDisplay("close");
        idle();
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.searchFragmentHolder)).getChildCount());
    }

    @Test
    public void aSortChosenAfterASearchTermStays() {
        MainActivity a = openAt(40.7128, -74.006);
        searchFor(a, "ria");
        // The term matches two venues; the rating sort submitted afterwards reverses their order
        // while the term still limits the list to the same two.
        assertEquals(Arrays.asList("Hudson Taqueria", "Luigi's Trattoria"), names(a));
        a.findViewById(R.id.imgFilterIcon).performClick();
        idle();
        View pane = a.getSupportFragmentManager().findFragmentById(R.id.filterFragmentHolder).getView();
        pane.findViewById(R.id.btnRating).performClick();
        pane.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals(Arrays.asList("Luigi's Trattoria", "Hudson Taqueria"), names(a));
    }

    @Test
    public void filtersByPriceAndSortsByRating() {
        MainActivity a = openAt(32.7157, -117.1566);
        a.findViewById(R.id.imgFilterIcon).performClick();
        idle();
        View pane = a.getSupportFragmentManager().findFragmentById(R.id.filterFragmentHolder).getView();
        pane.findViewById(R.id.btnRating).performClick();
        pane.findViewById(R.id.btnPriceTwo).performClick();
        pane.findViewById(R.id.btnPriceThree).performClick();
        pane.findViewById(R.id.btnSubmit).performClick();
        settle();
        // Rating sort plus price levels two and three leaves two venues, in the rating order
        // asserted here.
        assertEquals(Arrays.asList("Gaslamp Fish House", "Little Italy Pizzeria"), names(a));
    }

    @Test
    public void redoesTheSearchWhereTheMapIsAndCentresOnTheDevice() {
        MainActivity a = openAt(32.7157, -117.1566);
        // Tapping the map area expands it; after the camera moves, redoing the search lists venues
        // around the camera instead of the device, and the centre button brings the camera back to
        // the device latitude within 0.001.
        a.findViewById(R.id.mapContents).performClick();
        settle();
        GoogleMap map = map(a);
        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(40.7128, -74.006)));
        a.findViewById(R.id.mapRedoSearch).performClick();
        idle();
        assertTrue(names(a).contains("Morning Glory Cafe"));
        assertFalse(names(a).contains("Taco Sol"));
        a.findViewById(R.id.mapCenterLocation).performClick();
        assertEquals(32.7157, map.getCameraPosition().target.latitude, 1e-3);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cashBackMarkersHaveTheirOwnImages() {
        MainActivity a = openAt(32.7157, -117.1566);
        // Native graphics give marker icons real pixels, so sameAs compares content: the first
        // marker stays the same venue while the cash-back toggle swaps its image.
        Bitmap logo = map(a).getMarkers().get(0).getIcon().bitmap;
        a.findViewById(R.id.mapCashBackToggle).performClick();
        Marker cashBack = map(a).getMarkers().get(0);
        assertEquals("Taco Sol", cashBack.getTitle());
        assertFalse(logo.sameAs(cashBack.getIcon().bitmap));
    }

    @Test
    public void anOpenVenueWithNoOffersShowsItsRowAndMapWindow() {
        MainActivity a = openAt(32.7157, -117.1566);
        ListView lv = a.findViewById(R.id.lvBusinesses);
        ((RestBusiness) lv.getItemAtPosition(1)).closed = false; // Taco Sol open again, still with no offers
        // The row is rebuilt from the adapter after the model was changed in place, so it reflects
        // closed = false; the marker and its info window for the same venue are checked as well.
        TextView name = lv.getAdapter().getView(1, null, lv).findViewById(R.id.business_name);
        assertEquals("Taco Sol", name.getText().toString());
        Marker m = map(a).getMarkers().get(0);
        assertEquals("Taco Sol", m.getTitle());
        name = map(a).getInfoWindowAdapter().getInfoWindow(m).findViewById(R.id.info_window_business_name);
        assertEquals("Taco Sol", name.getText().toString());
    }

    @Test
    public void onlyTheLatestSearchsVenuesGetMarkers() {
        MainActivity a = openAt(32.7157, -117.1566);
        List<Runnable> held = new ArrayList<Runnable>();
        // Background tasks are held in a list instead of run, so the test picks the order: the
        // first queued task from the first search, then the newest task from the second search,
        // then all leftovers.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        a.updateRestaurants();
        held.remove(0).run();
        idle(); // the results are in; their icons still load
        a.updateRestaurants();
        held.remove(held.size() - 1).run();
        idle(); // a new search replaced them
        for (Runnable r : held) {
            r.run();
        }
        idle();
        // Leftover work from the replaced search must not add markers, so exactly three remain,
        // and each opens a business profile from its info window.
        assertEquals(3, map(a).getMarkers().size());
        for (Marker m : map(a).getMarkers()) {
            map(a).getOnInfoWindowClickListener().onInfoWindowClick(m);
            assertTrue(nextStarted().getComponent().getClassName().endsWith("BusinessProfileActivity"));
        }
    }

    @Test
    public void rowTapOpensTheVenueAndTouchAddsItsNextPhoto() {
        MainActivity a = openAt(40.7128, -74.006);
        searchFor(a, "luigi");
        View hsc = row(a, 1).findViewById(1); // the photo strip takes the venue's id
        // Touch down adds a second child to the strip's inner group, the next photo; touch up
        // opens the venue with its id and its distance, 1.6 within 0.01.
        touch(hsc, MotionEvent.ACTION_DOWN);
        assertEquals(2, ((ViewGroup) ((ViewGroup) hsc).getChildAt(0)).getChildCount());
        touch(hsc, MotionEvent.ACTION_UP);
        Intent started = nextStarted();
        assertTrue(started.getComponent().getClassName().endsWith("BusinessProfileActivity"));
        assertEquals("1", started.getStringExtra("businessId"));
        assertEquals(1.6f, started.getFloatExtra("distance", 0), 0.01f);
    }

    @Test
    public void cashBackCircleOpensTheScheduleWithEachRewardsOwnDiscount() {
        MainActivity a = openAt(40.7306, -73.9866);
        searchFor(a, "luigi");
        // The cash-back circle on the first row starts the schedule screen, which is then opened
        // from that intent.
        row(a, 1).findViewById(R.id.rlCashBackContainer).performClick();
        BusinessCashBackScheduleActivity s = open(BusinessCashBackScheduleActivity.class, nextStarted());
        assertEquals("Cash-Back @ Luigi's Trattoria", ((TextView) s.findViewById(R.id.tvCashBackBusiness)).getText().toString());
        ViewGroup rows = s.findViewById(R.id.llCashBackSchedule);
        assertEquals(3, rows.getChildCount());
        // text joins child texts with no separator, so time range and percent run together; the
        // middle row must be blank and no dialog left showing.
        assertTrue(text(rows.getChildAt(0)).contains("11:00 am - 5:00 pm10%"));
        assertEquals("", text(rows.getChildAt(1)));
        assertTrue(text(rows.getChildAt(2)).contains("5:00 pm - 11:00 pm15%"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void starsOpenTheYelpPage() {
        MainActivity a = openAt(32.7157, -117.1566);
        row(a, 1).findViewById(R.id.imgBusinessStars).performClick();
        YelpWebViewActivity y = open(YelpWebViewActivity.class, nextStarted());
        // The stars load the venue's Yelp page in the web view, and the done header text finishes
        // the screen.
        assertEquals("https://www.yelp.com/biz/taco-sol-san-diego", shadowOf((WebView) y.findViewById(R.id.yelpWebview)).getLastLoadedUrl());
        y.findViewById(R.id.doneWebViewHeaderText).performClick();
        assertTrue(y.isFinishing());
    }

    /** The texts of a view and its children, joined. */
    private static String text(View v) {
        // Recurses through groups, joining child texts in order with no separator; a leaf that is
        // not a TextView adds an empty string.
        if (v instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
            return sb.toString();
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
