/*
 * A bottom navigation bar of five radio buttons that reports the button the user selects to its
 * host activity, and highlights the button for the activity currently showing it. onAttach takes
 * the host as the callback, and onCreateView binds every button to one shared check listener.
 * onActivityCreated, which runs after the view exists, compares the host's class name against the
 * activity-name constants. The static getNavigation turns a reported button back into an activity
 * class name.
 */
package com.zaltavio.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zaltavio.R;

public class BottomNavFragment extends Fragment {
    /**
     * Fully qualified host class names that onActivityCreated compares case-insensitively to
     * choose the button to highlight; getNavigation returns the same strings as literals.
     */
    public static final String FRIENDS_ACTIVITY = "com.zaltavio.activity.friends.FriendsActivity";
    public static final String RESTAURANTS_ACTIVITY = "com.zaltavio.activity.MainActivity";
    public static final String FUNDRAISER_ACTIVITY = "com.zaltavio.activity.fundraisers.FundraiserSearchActivity";
    public static final String PROFILE_ACTIVITY = "com.zaltavio.activity.profile.ProfileActivity";
    public static final String SETTINGS_ACTIVITY = "com.zaltavio.activity.settings.SettingsActivity";

    private View fragmentView;
    /**
     * Bound in onCreateView and null before it, so onActivityCreated depends on the view having
     * been created first.
     */
    RadioButton friendsButton, fundraisersButton, restaurantsButton, settingsButton, profileButton;

	/**
	 * Set in onAttach and cleared in onDetach, so check events that arrive while detached are
	 * dropped.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Attaches an empty argument Bundle; nothing in this class reads arguments.
	 */
	public static BottomNavFragment newInstance() {
		BottomNavFragment fragment = new BottomNavFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public BottomNavFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.fragment_bottom_nav, container, false);

		// Layout ids do not follow the field names: btnAll is friends, btnPicture fundraisers,
		// btnVideo restaurants, btnFile settings and btnMore profile, the same pairing
		// getNavigation uses.
		friendsButton = (RadioButton) fragmentView.findViewById(R.id.btnAll);
		friendsButton.setOnCheckedChangeListener(btnNavBarOnCheckedChangeListener);

		fundraisersButton = (RadioButton) fragmentView.findViewById(R.id.btnPicture);
		fundraisersButton.setOnCheckedChangeListener(btnNavBarOnCheckedChangeListener);

		restaurantsButton = (RadioButton) fragmentView.findViewById(R.id.btnVideo);
		restaurantsButton.setOnCheckedChangeListener(btnNavBarOnCheckedChangeListener);

		settingsButton = (RadioButton) fragmentView.findViewById(R.id.btnFile);
		settingsButton.setOnCheckedChangeListener(btnNavBarOnCheckedChangeListener);

		profileButton = (RadioButton) fragmentView.findViewById(R.id.btnMore);
		profileButton.setOnCheckedChangeListener(btnNavBarOnCheckedChangeListener);

		return fragmentView;
	}

	/**
	 * Shared by all five buttons. Uncheck events (isChecked false) are ignored, so only the button
	 * being selected reaches the host.
	 */
	private CompoundButton.OnCheckedChangeListener btnNavBarOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Intent i = null;
			if (isChecked && mListener != null) {
				buttonView.getId();
				// The Intent passed is always null here, so the host gets only the button and must
				// work out the destination itself, for example through getNavigation.
				mListener.onFragmentInteraction(buttonView, i);

			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Matches on the exact runtime class name, so a subclass of one of these activities
		// matches no constant and no button gets the selected background.
		String activityName = getActivity().getClass().getName();

		if (activityName.equalsIgnoreCase(FRIENDS_ACTIVITY)) {
			friendsButton.setBackgroundResource(R.drawable.users_selected);
		} else if (activityName.equalsIgnoreCase(RESTAURANTS_ACTIVITY)) {
			restaurantsButton.setBackgroundResource(R.drawable.food_selected);
		} else if (activityName.equalsIgnoreCase(FUNDRAISER_ACTIVITY)) {
			fundraisersButton.setBackgroundResource(R.drawable.heart_selected);
		} else if (activityName.equalsIgnoreCase(PROFILE_ACTIVITY)) {
			profileButton.setBackgroundResource(R.drawable.user_selected);
		} else if (activityName.equalsIgnoreCase(SETTINGS_ACTIVITY)) {
			settingsButton.setBackgroundResource(R.drawable.gear_selected);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attaching to a host that lacks the callback interface fails at once with a message
			// naming the host.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}


	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(CompoundButton btnSelected, Intent i);
	}

	/**
	 * Static and stateless: it maps a clicked view's id to an activity class name. Example: a view
	 * whose id is R.id.btnMore yields the ProfileActivity name.
	 */
	public static String getNavigation(final View view) {
		String activityToSelect;

		final int buttonClicked = view.getId();
		switch (buttonClicked) {
			case R.id.btnAll:
				activityToSelect = "com.zaltavio.activity.friends.FriendsActivity";
				break;
			case R.id.btnPicture:
				activityToSelect = "com.zaltavio.activity.fundraisers.FundraiserSearchActivity";
				break;
			case R.id.btnVideo:
				activityToSelect = "com.zaltavio.activity.MainActivity";
				break;
			case R.id.btnFile:
				activityToSelect = "com.zaltavio.activity.settings.SettingsActivity";
				break;
			case R.id.btnMore:
				activityToSelect = "com.zaltavio.activity.profile.ProfileActivity";
				break;
			default:
				// Any id outside the five buttons falls back to the MainActivity name.
				activityToSelect = "com.zaltavio.activity.MainActivity";   // IF THE ACTIVITY HAS NO BUTTONS ATTACHED TO IT
				break;
		}
		return activityToSelect;
	}
}
