/*
 * Base activity for the app's screens. onCreate builds an ImageFetcher with an image cache, using
 * the screen width saved in preferences; onPause flushes it, onResume clears the exit-early flag,
 * onDestroy closes it and low memory clears it. Each resume applies a custom font to every
 * TextView in the content view and opens NoConnectionFound if there is no active network. The
 * pause and resume hooks also report to MoglApplication. Back presses, bottom navigation by class
 * name and page-view tracking are shared here.
 */
package com.zaltavio.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.util.ImageCache;
import com.zaltavio.util.ImageFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class MoglFragmentActivity extends FragmentActivity implements BottomNavFragment.OnFragmentInteractionListener{

    /**
     * Set on each onResume; isNetworkConnected dereferences it, so calling that method before the
     * first resume throws NullPointerException.
     */
    public ConnectivityManager cm;
    BottomNavFragment bottomNavFragment;

    private int screenWidth;
    private int screenHeight;
    private HeaderFragment headerFragment;
    public ImageFetcher mImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up image cache parameters
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "moglImageCache");
        cacheParams.setMemCacheSizePercent(0.4f);

        // Get screen width
        SharedPreferences sharedprefwidth = this.getSharedPreferences("ScreenWidth", Context.MODE_PRIVATE);
        // Reads 0 when no width has been saved; the value sizes the images the fetcher loads.
        screenWidth = sharedprefwidth.getInt("ScreenWidth", 0);
        
        // Get screen height
        SharedPreferences sharedprefheight = this.getSharedPreferences("ScreenHeight", Context.MODE_PRIVATE);
        screenHeight = sharedprefheight.getInt("ScreenHeight", 0);
        
        // Set up image fetcher, used for fetching images and assigning to ImageViews
        mImageFetcher = new ImageFetcher(this, screenWidth);
        mImageFetcher.setLoadingImage(R.drawable.white_transparent);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoglApplication.activityPaused();
        // Resumes paused work, then asks running tasks to stop early and flushes the cache;
        // onResume clears the exit flag again.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoglApplication.activityResumed();
        mImageFetcher.setExitTasksEarly(false);
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        // Runs on every resume, so views added to the layout since the last pass also get the
        // font.
        setAllTypeface(rootView);
        cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is ignored here; the call matters for its side effect of opening the
        // no-connection screen.
        isNetworkConnected();
    }

    // Handles the case where there is no network connection.
    public Boolean isNetworkConnected() {

        Boolean NetworkStatus = true;
        // If there isn't a network connection, the user is taken to a no connection screen
        if (cm.getActiveNetworkInfo() == null)
        {
            Intent intent = new Intent(this, NoConnectionFound.class);
            startActivity(intent);
            NetworkStatus = false;
        }
        return NetworkStatus;
    }

    /**
     * Walks the tree depth-first: a ViewGroup with children is recursed into, any other TextView
     * (Buttons and EditTexts included) gets the font, and empty groups and other views are
     * skipped. The font is loaded from assets again for each TextView.
     */
    private void setAllTypeface(View v) {

        if (v instanceof ViewGroup
                && ((ViewGroup) v).getChildCount() != 0
                )
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                setAllTypeface(((ViewGroup) v).getChildAt(i));
        }
        else if (v instanceof TextView ) {
            String font_name = "FreigSanProMed.otf";
            ((TextView) v).setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), font_name));
        }
    }

    @Override
    public void onBackPressed() {
        headerFragment = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.header);

        // Back first closes an open header slide; only otherwise does it do the normal back
        // action, with any exception from that printed and swallowed.
        if (headerFragment != null && headerFragment.isHeaderOpen() == "open")
        {
            headerFragment.closeHeaderSlide();
        }
        else
        {
            try {
                super.onBackPressed();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the image cache before the superclass tears the activity down.
        mImageFetcher.closeCache();
        super.onDestroy();
    }


    /**
     * Opens an external page in the browser, in a new task, and records the visit as the "Learn
     * More" page.
     */
    public void openLearnMore() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("http://www.vendor.example/tracker"));
        startActivity(i);
        trackPageView("Learn More");
    }

    /**
     * Puts the page name under the key "Page Name" in a JSONObject; a JSONException from put is
     * only printed.
     */
    public void trackPageView(String pageName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Page Name", pageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentInteraction(CompoundButton buttonView,
                                      Intent intent) {

    }

    public void handleNavigationClick(View view)
    {
        // The string is used as a class name; Class.forName loads it, and a name that is not found
        // is printed and leaves the user on the current screen.
        String activityClass = BottomNavFragment.getNavigation(view);

        Intent intent = null;
        try
        {
            Class activity = Class.forName(activityClass);
            intent = new Intent(this, activity);
            startActivity(intent);
            // Finishing the current screen makes navigation replace screens instead of stacking
            // them.
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees the fetcher's cached images when the system reports low memory.
        mImageFetcher.clearCache();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
