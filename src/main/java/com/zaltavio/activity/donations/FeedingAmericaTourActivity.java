/*
 * Runs a five-page swipeable tour about donating meals, with a circle indicator marking the
 * current page. getFragments builds the pages in order, TourPageAdapter serves them to the
 * ViewPager by position, and the indicator is bound to the pager. A page-change listener on the
 * indicator maps the selected position to its title and stores it under "Page Name" in props,
 * which starts out holding the first page's title. The titles in the switch must stay in the same
 * order as the fragments for the stored name to match the page shown.
 */
package com.zaltavio.activity.donations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.widget.CirclePageIndicator;
import com.zaltavio.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedingAmericaTourActivity extends MoglFragmentActivity{


    private PageIndicator pageIndicator;

    private Button btnLogin, btnSignUp;

    private TourPageAdapter tourPageAdapter;

    /**
     * Holds a single "Page Name" key that the page listener overwrites, so it only ever carries
     * the latest page's title.
     */
    private JSONObject props;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeding_america_tour_layout);



        List<Fragment> fragments = getFragments();
        tourPageAdapter = new TourPageAdapter(getSupportFragmentManager(), fragments);
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(tourPageAdapter);


        pageIndicator = (CirclePageIndicator)findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(pager);


        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                String pageTitle = null;

                // Positions follow the order in getFragments. A position outside 0 to 4 leaves
                // pageTitle null, and org.json removes the key when put is given null.
                switch(position){
                    case 0:
                        pageTitle = "Did you know?";
                        break;
                    case 1:
                        pageTitle = "We can make a difference";
                        break;
                    case 2:
                        pageTitle = "Every 20 cents provides a meal";
                        break;
                    case 3:
                        pageTitle = "The Math";
                        break;
                    case 4:
                        pageTitle = "We can beat hunger!";
                        break;
                }

                try {
                    props.put("Page Name", pageTitle);
                } catch (JSONException e) {
                    // A JSONException is only printed, and props keeps its previous value.
                    e.printStackTrace();
                }

            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // ViewPager does not report a selection for the page it first shows, so the title of page
        // 0 is stored here directly.
        this.props = new JSONObject();

        try{
            this.props.put("Page Name", "Did you know?");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Builds the five pages, each from a title, body text and drawable. Their order sets the swipe
     * order and must match the switch in onPageSelected.
     */
    private List<Fragment> getFragments(){

        List<Fragment> fList = new ArrayList<Fragment>();

        fList.add(FeedingAmericaTourPageFragment.newInstance(
                "Did you know?",
                "1 in 7 adults and 1 in 4 children in America miss on average 16 meals a month.",
                R.drawable.feeding_america_tour_1));
        fList.add(FeedingAmericaTourPageFragment.newInstance(
                "We can make a difference",
                "In your settings you can choose to donate half or all of your Mogl cash-back to provide meals for these people in need.",
                R.drawable.feeding_america_tour_2));
        fList.add(FeedingAmericaTourPageFragment.newInstance(
                "Every 20 cents provides a meal",
                "Food banks pick up donated food from large food producers that would otherwise go to waste and deliver it to those in need for just 20 cents per meal. A meal costs 20 cents for gas to pick it up and store, volunteers take care of the rest.",
                R.drawable.feeding_america_tour_3));
        fList.add(FeedingAmericaTourPageFragment.newInstance(
                "The Math",
                "We need 40 million more meals a year in San Diego to beat hunger. The average Mogl member earns $50 a year in cash-back, 200,000 members donating $50 a year at .20 a meal = 50 million meals",
                R.drawable.feeding_america_tour_4));
        fList.add(FeedingAmericaTourPageFragment.newInstance(
                "We can beat hunger!",
                "It's not a matter of if but when. When 175,000 San Diegans join hunger is down for the count. The sooner we kick hunger's butt the better.",
                R.drawable.feeding_america_tour_5));

        return fList;
    }


    /**
     * Serves the prebuilt fragment list by index. getCount is the list's size, five as built by
     * getFragments.
     */
    class TourPageAdapter extends FragmentPagerAdapter{

        private List<Fragment> fragments;

        public TourPageAdapter(FragmentManager fm, List<Fragment> fragments){
            super(fm);
            this.fragments = fragments;

        }

        @Override
        public Fragment getItem(int position){
            // The pager asks only for positions from 0 to getCount() - 1, so get stays within the
            // list.
            return this.fragments.get(position);
        }

        @Override
        public int getCount(){
            return this.fragments.size();
        }

    }

}
