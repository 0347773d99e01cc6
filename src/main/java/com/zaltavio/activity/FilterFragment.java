/*
 * A slide-down filter pane that lets the user pick a sort order, any set of price tiers and a
 * distance limit, then hands the choice to the host activity. onCreate seeds the selection from
 * the fragment arguments, and onCreateView mirrors it onto the buttons and seek bar and wires the
 * handlers. onResume slides the pane in. Submit or the back key slides it out, tells the host the
 * pane is closing, and pops the back stack once the animation ends. onAttach checks that the host
 * implements both nested listener interfaces.
 */
package com.zaltavio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavio.R;

import java.util.ArrayList;

public class FilterFragment extends Fragment {
    private Button btnCashBack, btnDistance, btnRating, btnPriceOne, btnPriceTwo, btnPriceThree, btnPriceFour, btnSubmit;
    private SeekBar sbDistance;
    private TextView tvDistance;
    /**
     * selectedDistance is always a mile value from distanceOptions or the seek bar maximum, never
     * a seek bar position; containerHeight is the slide distance for the open and close
     * animations.
     */
    private int selectedDistance, defaultProgress, containerHeight;
    private String selectedSort, selectedPrice;
    /**
     * Ascending mile choices; the last entry doubles as the seek bar maximum and the upper clamp
     * for incoming distances.
     */
    private ArrayList<Integer> distanceOptions;
    private ArrayList<String> selectedPrices;
    private LinearLayout filterFragmentContainer;

    private static int DEFAULT_DISTANCE = 5;
    private FilterPaneStatusListener filterPaneStatusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options list is built before the arguments are read because the distance clamp
        // depends on its last entry.
        distanceOptions = new ArrayList<Integer>();
        distanceOptions.add(1);
        distanceOptions.add(5);
        distanceOptions.add(10);
        distanceOptions.add(20);

        selectedPrices = new ArrayList<String>();
        selectedSort = "cashback";
        selectedDistance = DEFAULT_DISTANCE;

		// Requires an arguments Bundle: getArguments() returns null otherwise, and containsKey
		// would throw.
		if (getArguments().containsKey("distance")) {
			selectedDistance = getArguments().getInt("distance");
			// Only the upper bound is clamped, so 50 becomes 20. A value such as 7 that is not an
			// option passes through and later breaks the progress lookup in onCreateView.
			if (selectedDistance > (int)distanceOptions.get(distanceOptions.size() - 1)) {
				selectedDistance = (int)distanceOptions.get(distanceOptions.size() - 1);
			}
		}

		if (getArguments().containsKey("sort")) {
			selectedSort = getArguments().getString("sort");
		}

		if (getArguments().containsKey("priceRanges")) {
			// Copied so that toggling and clearing prices never changes the caller's list.
			selectedPrices = new ArrayList<String>(getArguments().getStringArrayList("priceRanges"));
		}
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement both listener interfaces; either missing one makes attach
			// fail with a ClassCastException.
			filterPaneStatusListener = (FilterPaneStatusListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FilterPaneStatusListener");
		}

		try {
			sortSelectedListener = (FilterSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SortSelectedListener");
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.filter_fragment, container, false);

        filterFragmentContainer = (LinearLayout) v.findViewById(R.id.filterFragmentContainer);

        btnCashBack = (Button) v.findViewById(R.id.btnCashBack);
        btnDistance = (Button) v.findViewById(R.id.btnDistance);
        btnRating = (Button) v.findViewById(R.id.btnRating);

        btnPriceOne = (Button) v.findViewById(R.id.btnPriceOne);
        btnPriceTwo = (Button) v.findViewById(R.id.btnPriceTwo);
        btnPriceThree = (Button) v.findViewById(R.id.btnPriceThree);
        btnPriceFour = (Button) v.findViewById(R.id.btnPriceFour);

        sbDistance = (SeekBar) v.findViewById(R.id.sbDistance);
        tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        btnSubmit = (Button) v.findViewById(R.id.btnSubmit);

		if (selectedSort != null) {
			Log.d("search", "selectedSort: " + selectedSort);
			// An unrecognised sort lights the cash-back button, but selectedSort keeps the
			// unrecognised string until a sort button is tapped.
			if (selectedSort.contentEquals("cashback")) {
				btnCashBack.setActivated(true);
			} else if (selectedSort.contentEquals("distance")) {
				btnDistance.setActivated(true);
			} else if (selectedSort.contentEquals("rating")) {
				btnRating.setActivated(true);
			} else {
				btnCashBack.setActivated(true);
			}
		}
		if (selectedPrices != null && !selectedPrices.isEmpty()) {
			Log.d("search", "selectedPrices: " + selectedPrices);
			// Each tier is checked on its own, so any combination of the four price buttons can
			// start activated.
			if (selectedPrices.contains("$")) {
				btnPriceOne.setActivated(true);
			}
			if (selectedPrices.contains("$$")) {
				btnPriceTwo.setActivated(true);
			}
			if (selectedPrices.contains("$$$")) {
				btnPriceThree.setActivated(true);
			}
			if (selectedPrices.contains("$$$$")) {
				btnPriceFour.setActivated(true);
			}
		}

		if (selectedDistance != DEFAULT_DISTANCE) {
			// The float round trip yields just the option index: for 10 mi, 2 / 4 * 4 = 2. A
			// distance not in the list gives index -1, which distanceOptions.get rejects. Both
			// branches produce indexOf(selectedDistance).
			defaultProgress = (int) ((float) distanceOptions.indexOf(selectedDistance) / distanceOptions.size() * distanceOptions.size());
		} else {
			defaultProgress = (int) ((float) distanceOptions.indexOf(DEFAULT_DISTANCE) / distanceOptions.size() * distanceOptions.size());
		}
		Log.d("search", "FilterFragment defaultProgress: " + defaultProgress + ", selectedDistance: " + selectedDistance);
        // The progress is set to the mile value (index 2 gives 10), not to the index, because
        // onProgressChanged reads progress on the mile scale.
        sbDistance.setProgress(distanceOptions.get(defaultProgress));
		// The maximum becomes 20, so the seek bar runs from 0 to 20 miles.
		sbDistance.setMax(distanceOptions.get(distanceOptions.size() - 1));
        tvDistance.setText(String.valueOf(distanceOptions.get(defaultProgress)) + " mi");

        // The three sort buttons act as one exclusive group: each click activates itself,
        // deactivates the other two and records its sort key.
        btnCashBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCashBack.setActivated(true);
                btnDistance.setActivated(false);
                btnRating.setActivated(false);

                selectedSort = "cashback";
            }
        });

        btnDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCashBack.setActivated(false);
                btnDistance.setActivated(true);
                btnRating.setActivated(false);

                selectedSort = "distance";
            }
        });

        btnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCashBack.setActivated(false);
                btnDistance.setActivated(false);
                btnRating.setActivated(true);

                selectedSort = "rating";
            }
        });

		btnPriceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonActivation(v, "$");
            }
        });

        btnPriceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonActivation(v, "$$");
            }
        });

        btnPriceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonActivation(v, "$$$");
            }
        });

        btnPriceFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonActivation(v, "$$$$");
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the live selectedPrices list, which is cleared right after
                // this call, so a host that keeps the reference later sees it empty.
                sortSelectedListener.onFilterSelected(selectedSort, selectedPrices, selectedDistance);
                openFilterPane(false);
                selectedPrices.clear();
            }
        });

        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Splits the bar into equal bands, one per option: 20 / 4 = 5 units each. For
                // example, progress 12 gives step 2 (10 mi), progress 4 gives step 0 (1 mi), and
                // progress 15 to 19 gives step 3 (20 mi).
                int numSteps = seekBar.getMax() / distanceOptions.size();
                int currentStep = progress / numSteps;

                // At exactly the maximum, step 20 / 5 = 4 would be past the end of the list, so
                // the maximum itself is used instead.
                if (progress < seekBar.getMax()) {
                    selectedDistance = distanceOptions.get(currentStep);
                } else {
                    selectedDistance = seekBar.getMax();
                }

                tvDistance.setText(selectedDistance + " mi");
            }
        });

		// close the pane on the back key
		v.setFocusableInTouchMode(true);
		// The root view must be focusable and focused to receive key events, otherwise the
		// back-key listener never fires.
		v.requestFocus();
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    openFilterPane(false);
					// Consuming the back key keeps it from reaching the activity, so back closes
					// only the pane.
					return true;
				} else {
					return false;
				}
			}
		} );


		// Read once, when the view is created; both slide animations move the pane by this height
		// so it starts and ends above the container's top edge.
		containerHeight = container.getHeight();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //prevent any events on this view from touching anything behind it - otherwise anything that is touched behind it fires.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the pane slides in again each time the fragment returns to the
        // foreground.
        openFilterPane(true);
    }

	public void openFilterPane(Boolean open) {
		TranslateAnimation paneDirection;
		if (open) {
			paneDirection = new TranslateAnimation(0, 0, -containerHeight, 0);
			// The host is told about the open or close state right away, not when the 500 ms
			// animation finishes.
			filterPaneStatusListener.filterStatus(true);
		} else {
			paneDirection = new TranslateAnimation(0, 0, 0, -containerHeight);
			// Only the closing animation removes the fragment, and it does so when the slide ends.
			paneDirection.setAnimationListener(hidePaneListener);

			filterPaneStatusListener.filterStatus(false);
		}
		paneDirection.setDuration(500);
		filterFragmentContainer.startAnimation(paneDirection);
	}

	Animation.AnimationListener hidePaneListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			FragmentActivity fa = getActivity();
			// The fragment may already be detached when the animation ends, in which case there is
			// no activity whose back stack could be popped.
			if (fa != null) {
				fa.getSupportFragmentManager().popBackStack();
			}
		}
	};

	/**
	 * Toggles the button and keeps selectedPrices in step with its activated state, so a tier is
	 * added on the first tap and removed on the second.
	 */
	public void buttonActivation(View v, String price) {
		if (v.isActivated()) {
			v.setActivated(false);
			selectedPrices.remove(price);
		} else {
			v.setActivated(true);
			selectedPrices.add(price);
		}
	}

    private FilterSelectedListener sortSelectedListener;

    public interface FilterSelectedListener {
        /**
         * sort is one of cashback, distance or rating unless another string came in through the
         * arguments; distance is a mile value.
         */
        public void onFilterSelected(String sort, ArrayList<String> selectedPriceRanges, int distance);
    }

    public interface FilterPaneStatusListener {
        /**
         * Called with true when the pane starts opening and false when it starts closing.
         */
        public void filterStatus(Boolean open);
    }
}
