/*
 * Builds the settings screen from three fixed lists of option labels (account, preferences, help).
 * A shared adapter turns each label into a row, and the rows go straight into a LinearLayout
 * rather than a list view. Each row's click passes its label to settingsClick, which maps it to an
 * Intent, a privacy dialog or a logout. The label text is the only link between row creation, icon
 * choice and click handling, so the same string must match in all three places. Privacy runs two
 * background tasks in turn: one fetches the current user to preselect a choice, and the next sends
 * the chosen level back.
 */
package com.zaltavio.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.help.TourActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends MoglFragmentActivity {
	/**
	 * Dialog labels; the privacy dialog's switch maps index 0 to EVERYONE and index 1 to FRIENDS,
	 * so this order must stay in step with that switch.
	 */
	private static final CharSequence[] PRIVACY_ITEMS = {"Everyone", "Friends"};
	private LinearLayout llAccountInfo;
	private LinearLayout llPreferences;
	private LinearLayout llHelp;
	private SettingsAdapter accountInfoAdapter;
	private SettingsAdapter preferencesAdapter;
	private SettingsAdapter helpAdapter;
	private Context context;
	/**
	 * Set only from the launching Intent's extra in onCreate; it decides which label heads the
	 * account section.
	 */
	private boolean showFundraiserOption = false;

	private ExtendedMoglClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

	    // Cast to the extended client type, whose userGet, userUpdate and setAccessToken calls
	    // this screen uses; the cast throws at runtime if the service holds a client of another
	    // type.
	    client = (ExtendedMoglClient) MOGLService.getClient();

		llAccountInfo = (LinearLayout) findViewById(R.id.llAccountInfo);
		llPreferences = (LinearLayout) findViewById(R.id.llPreferences);
		llHelp = (LinearLayout) findViewById(R.id.llHelp);

		// Kept for the inner adapter and tasks, which build intents, dialogs and toasts against
		// this activity.
		context = this;

		ArrayList<String> accountInfoList = new ArrayList<String>();

	    // getExtras returns null when the launching Intent carried no extras, so the default of
	    // false stands.
	    Bundle extras = this.getIntent().getExtras();
	    if(extras != null)
	    {
	    	Boolean option = extras.getBoolean("showFundraiserOption",false);
	    	if (option != null)
	    		showFundraiserOption = option;
	    }
	    
		// Fundraisers goes in first so that, when the extra is true, it heads the account section;
		// otherwise My Rewards heads it.
		if (showFundraiserOption) {
			accountInfoList.add("Fundraisers");
		} else {
			accountInfoList.add("My Rewards");
		}
		accountInfoList.add("Cards");
		accountInfoList.add("Payments");
		accountInfoList.add("My Account");		

		accountInfoAdapter = new SettingsAdapter(context, R.layout.settings_item, accountInfoList);
		// Each row is built once with no recycled view and no parent, so getView always inflates a
		// fresh row here.
		for (int i = 0; i < accountInfoAdapter.getCount(); i++)
			llAccountInfo.addView(accountInfoAdapter.getView(i, null, null));

		ArrayList<String> preferencesList = new ArrayList<String>();
		preferencesList.add("Notifications");
		preferencesList.add("Privacy");
		preferencesList.add("Facebook");

		preferencesAdapter = new SettingsAdapter(context, R.layout.settings_item, preferencesList);
		for (int i = 0; i < preferencesAdapter.getCount(); i++)
			llPreferences.addView(preferencesAdapter.getView(i, null, null));

		ArrayList<String> helpList = new ArrayList<String>();
		helpList.add("FAQ");
		helpList.add("Contact Us");
		helpList.add("Tour");
		helpList.add("Log Out");

		helpAdapter = new SettingsAdapter(context, R.layout.settings_item, helpList);
		for (int i = 0; i < helpAdapter.getCount(); i++)
			llHelp.addView(helpAdapter.getView(i, null, null));
		
		trackPageView("Settings");

	}

	/**
	 * Inflates one row per label with an icon and a name, and wires its click; this screen only
	 * calls getView by hand, never through an AdapterView.
	 */
	private class SettingsAdapter extends ArrayAdapter<String> {

		Context context;
		private int textViewResourceId;
		private ArrayList<String> settings = new ArrayList<String>();

		public SettingsAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.textViewResourceId = textViewResourceId;
			// Keeps the caller's list for lookups by position; the cast requires the list passed
			// in to be an ArrayList, as all three in onCreate are.
			this.settings = (ArrayList<String>) objects;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Final so the click listener below can capture this row's label.
			final String settingsOption = settings.get(position);
			final ViewHolder curHolder;

			view = convertView;

			// With no convertView a row is inflated and its two child views are cached in a
			// ViewHolder tag; a reused view gets them back from the tag without searching again.
			if (view == null) {
				curHolder = new ViewHolder();
				final LayoutInflater layoutInflater = SettingsActivity.this.getLayoutInflater();
				view = layoutInflater.inflate(textViewResourceId, null);
				curHolder.settingIcon = (ImageView) view.findViewById(R.id.img_setting_image);
				curHolder.settingName = (TextView) view.findViewById(R.id.tv_setting_name);
				view.setTag(curHolder);

			} else {
				curHolder = (ViewHolder) view.getTag();
			}

			int settingsOptionImage;

			// Icons are chosen by exact label text. My Rewards, and any label not listed, falls to
			// the else branch and shows the rewards icon, the same one Fundraisers uses.
			if (settingsOption.contentEquals("Fundraisers")) {
				settingsOptionImage = R.drawable.icon_settings_rewards;
			} else if (settingsOption.contentEquals("Cards")) {
				settingsOptionImage = R.drawable.icon_settings_cards;
			} else if (settingsOption.contentEquals("Payments")) {
				settingsOptionImage = R.drawable.icon_settings_payments;
			} else if (settingsOption.contentEquals("My Account")) {
				settingsOptionImage = R.drawable.icon_settings_account;
			} else if (settingsOption.contentEquals("Facebook")) {
				settingsOptionImage = R.drawable.icon_settings_facebook;
			} else if (settingsOption.contentEquals("Twitter")) {
				settingsOptionImage = R.drawable.icon_settings_twitter;
			} else if (settingsOption.contentEquals("Notifications")) {
				settingsOptionImage = R.drawable.icon_settings_notifications;
			} else if (settingsOption.contentEquals("Privacy")) {
				settingsOptionImage = R.drawable.icon_settings_privacy;
			} else if (settingsOption.contentEquals("FAQ")) {
				settingsOptionImage = R.drawable.icon_settings_faq;
			} else if (settingsOption.contentEquals("Contact Us")) {
				settingsOptionImage = R.drawable.icon_settings_contact;
			} else if (settingsOption.contentEquals("Tour")) {
				settingsOptionImage = R.drawable.icon_settings_tour;
			} else if (settingsOption.contentEquals("Log Out")) {
				settingsOptionImage = R.drawable.icon_settings_logout;
			} else {
				settingsOptionImage = R.drawable.icon_settings_rewards;
			}

			// The icon view is only set when the inflated layout contains it; the name view is
			// used without that check.
			if (curHolder.settingIcon != null) {
				curHolder.settingIcon.setImageResource(settingsOptionImage);
			}
			curHolder.settingName.setText(settings.get(position));

			// The listener captures this row's label, so a click is routed by text, not by
			// position.
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					settingsClick(settingsOption);
				}
			});

			return view;
		}

	}

	/**
	 * Turns a row label into an action. Most labels build an Intent that is started once at the
	 * end. Privacy instead starts the lookup task and leaves intent null, so nothing is started
	 * here; a label with no branch also leaves it null and does nothing.
	 */
	public void settingsClick(String activityName) {
		Intent intent = null;

		if (activityName.contentEquals("Cards")) {
			intent = new Intent(context, CardListActivity.class);
		} else if (activityName.contentEquals("Payments")) {
			intent = new Intent(context, PaymentsListActivity.class);
		} else if (activityName.contentEquals("My Account")) {
			intent = new Intent(context, AccountActivity.class);
		} else if (activityName.contentEquals("My Rewards")) {
			intent = new Intent(context, MyRewardsActivity.class);
		} else if (activityName.contentEquals("Fundraisers")) {
			intent = new Intent(context, FundraiserSettingsActivity.class);
		} else if (activityName.contentEquals("Facebook")) {
			intent = new Intent(context, FacebookConnectedActivity.class);
		} else if (activityName.contentEquals("Notifications")) {
			intent = new Intent(context, NotificationsActivity.class);
		} else if (activityName.contentEquals("Privacy")) {
			// The dialog appears only after the current user has loaded, in the task's success
			// callback.
			new UserPrivacyLookupAsyncTask().execute();
		} else if (activityName.contentEquals("FAQ")) {
			 intent = new Intent (Intent.ACTION_VIEW );
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 intent.setData(Uri.parse( "http://help.example" ));
			 trackPageView("FAQ");				 
		} else if (activityName.contentEquals("Contact Us")) {
			// ACTION_SEND with an address list and a subject lets a mail app prefill a message;
			// the MIME type set below decides which apps can handle it.
			intent = new Intent(Intent.ACTION_SEND);
			String[] contactList = { "support@helpdesk.example" };
			intent.putExtra(Intent.EXTRA_EMAIL, contactList);
			intent.putExtra(Intent.EXTRA_SUBJECT, "MOGL Android Support");

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("plain/text");
			trackPageView("Contact Us");				 
			 
		} else if (activityName.contentEquals("Tour")) {
			intent = new Intent(context, TourActivity.class);
			intent.putExtra("hideButtons", true);

		} else if (activityName.contentEquals("Log Out")) {
			// Runs before finish and the restart of MainActivity. NEW_TASK with CLEAR_TASK drops
			// every activity in the task, so Back cannot return to screens from the session.
			client.setAccessToken(context);
			Toast.makeText(getApplicationContext(), "You are now logged out", Toast.LENGTH_LONG).show();
			finish();
			intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} 
		if (intent != null) {
			context.startActivity(intent);
		}
	}
	
	/**
	 * Fetches the signed-in user ("self"). On success it opens a single-choice dialog preselected
	 * from the stored privacy level, and picking an item starts the update task.
	 */
	private class UserPrivacyLookupAsyncTask extends ClientTask<RestUser> {

		private String value;

		@Override
		public RestResponse<RestUser> doInBackground() {
			return client.userGet("self");
		}

		@Override
		public void success(final RestUser user) {
			
			// Defaults to Everyone: a level that is neither EVERYONE nor FRIENDS (case ignored)
			// leaves index 0 preselected, while a stored "friends" gives index 1.
			int selectedIndex = 0;
			
			if("EVERYONE".equalsIgnoreCase(user.privacyLevel.toString()))
				selectedIndex = 0;
			if("FRIENDS".equalsIgnoreCase(user.privacyLevel.toString()))
				selectedIndex = 1;
			
			final AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			
			builder.setTitle("Show My Purchases To:").setSingleChoiceItems(PRIVACY_ITEMS, selectedIndex, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int item) {

					switch (item) {
					case 0:
						value = "EVERYONE";
						break;
					case 1:
						value = "FRIENDS";
						break;
					default:
						break;
					}

					// The dialog closes on the first tap, so one choice sends one update at once,
					// with no confirm step.
					dialog.cancel();

					new UserPrivacyUpdateAsyncTask("privacyLevel", value).execute();
				}
			}).show();

			// Counted as a Privacy page view only when the lookup succeeded and the dialog was
			// shown.
			trackPageView("Privacy");
		}

		@Override
		public void fail(final RestMeta meta) {
			Toast.makeText(context, "Error retrieving privacy preferences", Toast.LENGTH_SHORT).show();
		}
	}	
	
	/**
	 * Sends a single field change built from the constructor's key and value; this screen always
	 * passes privacyLevel. The returned user only triggers a toast and is not otherwise used.
	 */
	private class UserPrivacyUpdateAsyncTask extends ClientTask<RestUser> {
		
		Map<String, Object> updateParams = new HashMap<String, Object>();
		
		public UserPrivacyUpdateAsyncTask(final String param, final String value) {
			updateParams.put(param, value);
		}

		@Override
		public RestResponse<RestUser> doInBackground() {
			return client.userUpdate(updateParams);
		}

		@Override
		public void success(final RestUser user) {
			Toast.makeText(context, "Privacy settings updated", Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public void fail(final RestMeta meta) {
			Toast.makeText(context, "Couldn't update Privacy settings", Toast.LENGTH_SHORT).show();
		}
	}	

	/**
	 * Caches a row's two child views in its tag, so a reused row skips findViewById.
	 */
	public static class ViewHolder {

		public ImageView settingIcon;
		public TextView settingName;
	}
}
