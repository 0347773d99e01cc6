/*
 * Shows a slide-in search panel where the user types a term and a location, picks a category, or
 * jumps straight to a business, and then reports the choice to the host activity. Typing starts
 * background lookups, and their results replace the adapters of the two list views. The category
 * list is reloaded on every resume. Every exit goes through closeSearchWindow, whose animation-end
 * listener reads the shared selectedCategory and conductedSearch values, calls the matching host
 * callback, hides the keyboard and pops the fragment off the back stack. The host must implement
 * both listener interfaces, which onAttach enforces.
 */
package com.zaltavio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.BusinessInfo;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.adapters.BusinessInfoListAdapter;
import com.zaltavio.util.adapters.CategoriesListAdapter;
import com.zaltavio.util.adapters.util.BusinessUrlViewHolder;
import com.zaltavio.widget.MoglFontEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchFragment extends Fragment {

    private CategoriesListAdapter categoryAdapter;
    private CategorySelectedListener categorySelectedListener;
    private SearchEnteredListener searchEnteredListener;
    private ArrayAdapter<String> locationAdapter;
    private MoglFontEditText etSearchLocation;
    private MoglFontEditText etSearchTerm;
    /**
     * Set in onResume; each lookup task calls it from doInBackground, so no lookup may start
     * before onResume has run.
     */
    private ExtendedMoglClient client;
    private ArrayList<String> locations;
    private ProgressBar progressBar;
    private Button btnSearchCancel;
    /**
     * An empty value means no category was picked; a non-empty value makes onAnimationEnd call
     * onCategorySelected.
     */
    private String selectedCategory = "";
    private LinearLayout searchFragmentContainer;
    /**
     * Panel width in pixels and the slide distance for both animations, taken as 95% of the stored
     * screen width.
     */
    private int screenWidth;
    /**
     * Set only by the search button and cleared in onAnimationEnd once onSearchEntered has been
     * called, so cancel and back close the panel without reporting a search.
     */
    private Boolean conductedSearch = false;

    private ListView lvCategories;
    private ListView lvLocations;
    private TextView tvNoResults;
    private Button btnSearch;

    /**
     * Context for the location adapter, captured once in onCreateView.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        context = this.getActivity();

        // A missing preference gives 0, which leaves the panel zero wide and the slides without
        // movement. For example, a stored 1080 becomes (int) 1026.0 = 1026, and 1001 becomes (int)
        // 950.95 = 950.
        screenWidth = getActivity().getSharedPreferences("ScreenWidth", Context.MODE_PRIVATE).getInt("ScreenWidth", 0);
        screenWidth = (int)(screenWidth * 0.95);

        searchFragmentContainer = (LinearLayout)view.findViewById(R.id.searchFragmentContainer);
        // Slides the panel in from screenWidth pixels to the right over 500 ms, so screenWidth
        // must already be set.
        openSearchWindow();

        // The cast needs the container passed to inflate to produce FrameLayout params; the root's
        // params, with the narrowed width, are then put on the inner container.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = screenWidth;
        searchFragmentContainer.setLayoutParams(params);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnSearch = (Button)view.findViewById(R.id.btnSearch);
        btnSearchCancel = (Button)view.findViewById(R.id.btnSearchCancel);
        etSearchTerm = (MoglFontEditText)view.findViewById(R.id.etSearchTerm);
        etSearchLocation = (MoglFontEditText)view.findViewById(R.id.etSearchLocation);
        lvCategories = (ListView)view.findViewById(R.id.lvCategories);
        lvLocations = (ListView)view.findViewById(R.id.lvLocations);
        tvNoResults = (TextView)view.findViewById(R.id.tvNoResults);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert shows only when both fields are empty; one filled field is enough to
                // search.
                if (etSearchTerm.getText().length() <= 0 && etSearchLocation.getText().length() <= 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    alert.setMessage("Please enter a search term or location")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                else {
                    // The host is not told here; the flag is read when the closing animation ends.
                    conductedSearch = true;
                    closeSearchWindow();
                }
            }
        });

        btnSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchWindow();
            }
        });

        // The hint shows only while the field lacks focus.
        etSearchTerm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etSearchTerm.setHint("");
                }
                else {
                    etSearchTerm.setHint("Cuisine or Restaurant");
                }
            }
        });
        etSearchTerm.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {
                // Two characters or fewer shows the category list. From three up, every keystroke
                // starts its own task on the thread pool, so several can run at once; only the
                // task for the term still typed sets the adapter.
                if (s.length() <= 2) {
                    lvCategories.setVisibility(View.VISIBLE);
                    lvLocations.setVisibility(View.GONE);
                }
                else {
                    lvCategories.setVisibility(View.VISIBLE);
                    lvLocations.setVisibility(View.GONE);
                    new SearchSuggestionAsyncTask(s.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }
        });

        etSearchLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etSearchLocation.setHint("");
                }
                else {
                    etSearchLocation.setHint("San Diego");
                }
            }
        });
        etSearchLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                //If Characters in selection term less then min display categories
                if (s.length() <= 2) {
                    lvCategories.setVisibility(View.VISIBLE);
                    lvLocations.setVisibility(View.GONE);
                }
                else {
                    lvCategories.setVisibility(View.GONE);
                    lvLocations.setVisibility(View.VISIBLE);
                    new LocationSuggestionAsyncTask(s.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }
        });

        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // lvCategories holds either categories or business suggestions, since
                    // SearchSuggestionAsyncTask swaps its adapter. A row tagged with a
                    // BusinessUrlViewHolder is a business, and its id comes from the tag on the
                    // suggestion_text child.
                    Object o = view.getTag();
                    if ( o != null && o instanceof BusinessUrlViewHolder) {
                        View textView = view.findViewById(R.id.suggestion_text);
                        BusinessUrlViewHolder b = (BusinessUrlViewHolder)textView.getTag();

                        Intent intent = new Intent(getActivity(),BusinessProfileActivity.class);
                        intent.putExtra("businessId",b.id);

                        // Closing starts the 500 ms slide while the profile opens; this branch
                        // sets neither selectedCategory nor conductedSearch.
                        closeSearchWindow();

                        startActivity(intent);
                    }
                    else {
                        // Any row without that tag, including "Bookmarks" and "All", is taken as a
                        // category by its toString text.
                        selectedCategory = parent.getItemAtPosition(position).toString();
                        closeSearchWindow();
                    }
                }
                catch (Exception e) {
                    // Any failure in the business branch, such as a missing child or tag, falls
                    // back to treating the row as a category.
                    Log.d("SearchFragment: onItemClick (lvCategories)",e.getMessage(),e);

                    selectedCategory = parent.getItemAtPosition(position).toString();
                    closeSearchWindow();
                }
            }
        });

        lvLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //set selected value in edittext
                //hide ListView
                etSearchLocation.setText(parent.getItemAtPosition(position).toString());

                lvLocations.setVisibility(View.GONE);
                lvCategories.setVisibility(View.VISIBLE);
            }
        });

        // The root must be focusable and focused to receive key events, or the back key listener
        // never runs.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed and routed through the closing animation; other keys pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeSearchWindow();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes every touch that reaches the root, so taps on empty parts of the
        // panel don't reach views under the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Do nothing... disabling clicks to underlying views
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both interfaces are required; a host missing either fails at attach with a
        // ClassCastException naming that interface.
        try {
            categorySelectedListener = (CategorySelectedListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CategorySelectedListener");
        }
        try {
            searchEnteredListener = (SearchEnteredListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SearchEnteredListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The client is fetched again and categories are reloaded on each resume, which also
        // restores the category adapter after business suggestions have replaced it.
        client = (ExtendedMoglClient)MOGLService.getClient();

        Log.d("search", "SearchFrag onResume");

        new GetCategoriesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public void openSearchWindow() {
        // Moves x from screenWidth to 0, so the panel enters from the right.
        TranslateAnimation showPane = new TranslateAnimation(screenWidth,0,0,0);
        showPane.setDuration(500);
        searchFragmentContainer.startAnimation(showPane);
    }

    public void closeSearchWindow() {
        // The result is reported in hidePaneListener after the slide ends, not here.
        TranslateAnimation hidePane = new TranslateAnimation(0,screenWidth,0,0);
        hidePane.setDuration(500);
        hidePane.setAnimationListener(hidePaneListener);
        searchFragmentContainer.startAnimation(hidePane);
    }

    Animation.AnimationListener hidePaneListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Category and search are checked separately, so if both are set both callbacks fire,
            // category first, each with the current field texts.
            if (!selectedCategory.isEmpty()) {
                categorySelectedListener.onCategorySelected(selectedCategory, etSearchTerm.getText().toString(), etSearchLocation.getText().toString());
            }
            if (conductedSearch) {
                searchEnteredListener.onSearchEntered(etSearchTerm.getText().toString(), etSearchLocation.getText().toString());
                conductedSearch = false;
            }
            // Hides the keyboard and then pops the back stack, which removes this fragment.
            // getActivity is used here, so the fragment must still be attached when the animation
            // ends.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearchTerm.getApplicationWindowToken(), 0);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Loads category names; the map keys become rows and the values are ignored.
     */
    private class GetCategoriesAsyncTask extends ClientTask<Map<String, String>> {

        @Override
        public void success(Map<String, String> response) {
            try {
                ArrayList<String> categories = new ArrayList<String>();
                // Two fixed rows always lead. For example, keys Pizza and Sushi give Bookmarks,
                // All, Pizza, Sushi, with the last two in the map's iteration order.
                categories.add(0, "Bookmarks");
                categories.add(1, "All");

                for (String key : response.keySet()) {
                    categories.add(key);
                }

                categoryAdapter = new CategoriesListAdapter(getActivity(),R.layout.category_row_layout, categories);
                lvCategories.setAdapter(categoryAdapter);
                categoryAdapter.notifyDataSetChanged();

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // This sits outside the try, so the spinner is hidden even when building the list
            // throws.
            progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        public void fail(RestMeta meta) {
            // The failure path only sets the message text.
            tvNoResults.setText("Couldn't load categories");
        }

        @Override
        public RestResponse<Map<String, String>> doInBackground() {
            return client.categories();
        }
    }

    private class LocationSuggestionAsyncTask extends ClientTask<ArrayList<String>> {
        /**
         * The term is captured at keystroke time and does not follow later edits.
         */
        String locationTerm;

        public LocationSuggestionAsyncTask(String term) {
            locationTerm = term;
        }

        @Override
        public void always() {
            progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        protected void onPreExecute() {
            // The spinner shows before the lookup and is hidden in always.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void success(ArrayList<String> response) {
            // "Current Location" always heads the list, but it reaches the adapter only when the
            // response has entries; an empty response leaves an empty list. For example, a
            // response of A and B gives the rows Current Location, A, B.
            locations = new ArrayList<String>();
            locations.add("Current Location");

            locationAdapter = new ArrayAdapter<String>(context, R.layout.suggestion_row_layout) ;
            locationAdapter.clear();
            if (!response.isEmpty()) {
                for (String location : response) {
                    locations.add(location);
                }
                locationAdapter.addAll(locations);
            }
            lvLocations.setAdapter(locationAdapter);
        }

        @Override
        public void fail(RestMeta meta) {
            tvNoResults.setText("Couldn't load location suggestions");
        }

        @Override
        public RestResponse<ArrayList<String>> doInBackground() {
            return client.locationSuggestions(locationTerm);
        }
    }

    private class SearchSuggestionAsyncTask extends ClientTask<Map<String, String>> {
        String searchTerm;

        public SearchSuggestionAsyncTask(String term) {
            searchTerm = term;
        }

        @Override
        public void always() {
            progressBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void success(Map<String, String> response) {
            // Drops the result unless its term equals the field's current text. For example,
            // typing "piz" then "pizz" starts two tasks; if the "piz" reply arrives last, the text
            // is "pizz" and that reply is ignored.
            if (!searchTerm.contentEquals(etSearchTerm.getText())) {
                return;
            }
            List<BusinessInfo> businessListings = new ArrayList<BusinessInfo>();

            // Each key becomes a business id and each value its display name. A null or empty
            // response gives an empty list, which clears the rows.
            if (response != null && response.size() > 0) {
                for(Map.Entry<String, String> entry : response.entrySet() ) {
                    BusinessInfo b = new BusinessInfo();
                    b.setId(entry.getKey());
                    b.setName(entry.getValue());
                    businessListings.add(b);
                }
            }

            BusinessInfoListAdapter listAdapter = new BusinessInfoListAdapter(getActivity(),R.layout.suggestion_row_layout, businessListings);
            // Replaces the category adapter, so the category rows stay gone until
            // GetCategoriesAsyncTask runs again on the next resume.
            lvCategories.setAdapter(listAdapter);
        }

        @Override
        public void fail(RestMeta meta) {
            tvNoResults.setText("Couldn't load search suggestions");
        }

        @Override
        public RestResponse<Map<String, String>> doInBackground() {
            return client.searchSuggestionsUrlMap(searchTerm);
        }
    }

    /**
     * Implemented by the host; it receives the picked category together with the texts of both
     * fields as they stand when the panel closes.
     */
    public interface CategorySelectedListener {
        public void onCategorySelected(String category, String searchTerm, String searchLocation);
    }

    /**
     * Implemented by the host; it is called once for each search button press that passes the
     * empty-field check, after the panel slides out.
     */
    public interface SearchEnteredListener {
        public void onSearchEntered(String searchTerm, String location);
    }
}
