/*
 * Shows the user's push and email notification preferences as a list with two header rows and a
 * check mark on each enabled option, and toggles one preference when its row is tapped. Each
 * resume builds a fresh adapter and loads the preference map, whose ten Boolean values are added
 * as rows in a fixed order. updateSettings depends on that order, because it maps list positions,
 * not keys, to preference names. A tap sends the inverted value, and a successful update discards
 * the adapter and reloads everything, so the check marks shown come from the server's map rather
 * than from local changes.
 */
package com.zaltavio.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class NotificationsActivity extends MoglFragmentActivity {

  /**
   * These strings are the texts of the two separator rows.
   */
  private static final String EMAIL_NOTIFICATIONS = "Email Notifications";
  private static final String PUSH_NOTIFICATIONS = "Push Notifications";

  private Context context;
  private ExtendedMoglClient client;

  private ListView lvNotifications;
  private NotificationsListAdapter notificationsAdapter;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = this;
    setContentView(R.layout.notifications);
    lvNotifications = (ListView) findViewById(R.id.lvNotifications);
    trackPageView("Notifications");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A new adapter is made on each resume; the load task fills it and only then attaches it to
    // the list.
    this.client = (ExtendedMoglClient) MOGLService.getClient();
    notificationsAdapter = new NotificationsListAdapter();
    new LoadNotificationsAsyncTask().execute();
  }

  /**
   * Copies of the last loaded map, set in LoadNotificationsAsyncTask.success and passed by value
   * into the adapter rows.
   */
  private boolean pushNotifyCashback, pushNotifyJackpotSlip, 
    pushNotifyNewVenues, newVenues, cashbackPurchases,
    cashbackJackpot, receiveFriendRequest,
    receiveNewsletter, weeklyStats, feedbackRequest;

  /**
   * Header rows and option rows share one index space. notificationsList and
   * notificationsActiveList are parallel lists that must stay the same length, and the TreeSet
   * records which indices are headers.
   */
  private class NotificationsListAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    private ArrayList<String> notificationsList = new ArrayList<String>();
    private ArrayList<Boolean> notificationsActiveList = new ArrayList<Boolean>();

    private TreeSet<Integer> notificationsSeparators = new TreeSet<Integer>();

    private LayoutInflater inflater;

    public NotificationsListAdapter() {
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final String item, boolean isNotificationActive) {
      notificationsList.add(item);
      notificationsActiveList.add(isNotificationActive);
      notifyDataSetChanged();
    }

    public void addSeparatorItem(final String item) {
      notificationsList.add(item);
      // The false placeholder keeps notificationsActiveList aligned with notificationsList, so
      // position lookups in getView and in the click handler stay valid.
      notificationsActiveList.add(false);

      // save separator position
      notificationsSeparators.add(notificationsList.size() - 1);
      notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
      // After a load, positions 0 and 4 are separators and every other position is an item.
      return notificationsSeparators.contains(position) ? TYPE_SEPARATOR
          : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
      // Reporting two view types makes ListView hand back a convertView only to a row of the same
      // type, which the tag-based holder lookup below relies on.
      return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
      return notificationsList.size();
    }

    @Override
    public String getItem(int position) {
      return notificationsList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView,
        ViewGroup parent) {
      int type = getItemViewType(position);
      String notificationsOption = notificationsList.get(position);
      ViewHolder holder = null;

      if (convertView == null) {
        holder = new ViewHolder();
        switch (type) {
        case TYPE_ITEM:
          convertView = inflater.inflate(R.layout.notification_item, null);
          holder.notificationName = (TextView) convertView.findViewById(R.id.tvNotificationName);
          holder.notificationCheck = (ImageView) convertView.findViewById(R.id.imgNotificationCheck);
          break;

        case TYPE_SEPARATOR:
          convertView = inflater.inflate(R.layout.settings_header, null);
          holder.notificationName = (TextView) convertView.findViewById(R.id.tv_setting_name);
          // Separator rows have no check image; the type test below keeps this null field from
          // being used.
          holder.notificationCheck = null;
          break;
        }
        convertView.setTag(holder);
      } else {
        // A recycled view carries the holder attached when it was first inflated.
        holder = (ViewHolder) convertView.getTag();
      }

      holder.notificationName.setText(notificationsOption);

      if (type == TYPE_ITEM) {
        holder.notificationCheck.setVisibility(notificationsActiveList.get(position) ? View.VISIBLE : View.INVISIBLE);
      }

      // The listener is replaced on every bind so the captured position matches the row now shown.
      // Separator rows get one too, but updateSettings returns without a request for positions 0
      // and 4.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          updateSettings(position,
              notificationsActiveList.get(position));
        }
      });

      return convertView;
    }
  }

  /**
   * Caches the views found once per inflated row so rebinding avoids repeated findViewById calls.
   */
  public static class ViewHolder {
    public TextView notificationName;
    public ImageView notificationCheck;
  }

  // Maps a list position to its preference key and sends the toggled value
  private void updateSettings(int position, boolean currentSelection) {
    String key = null;
    // The value sent is the opposite of the shown state; e.g. a tap on position 8 while
    // receiveNewsletter is checked sends "userEmailPreference.receiveNewsletter" = false.
    boolean value = !currentSelection;
    // The cases follow the order in which LoadNotificationsAsyncTask.success adds rows: 0 push
    // header, 1 to 3 push options, 4 email header, 5 to 11 email options. Reordering those addItem
    // calls requires changing these cases.
    switch (position) {
    case 1:
      key = "userEmailPreference.pushNotifyCashback";
      break;
    case 2:
      key = "userEmailPreference.pushNotifyJackpotSlip";
      break;
    case 3:
      key = "userEmailPreference.pushNotifyNewVenues";
      break;
    case 5:
      key = "userEmailPreference.cashbackPurchases";
      break;
    case 6:
      key = "userEmailPreference.cashbackJackpot";
      break;
    case 7:
      key = "userEmailPreference.receiveFriendRequest";
      break;
    case 8:
      key = "userEmailPreference.receiveNewsletter";
      break;
    case 9:
      key = "userEmailPreference.weeklyStats";
      break;
    case 10:
      key = "userEmailPreference.feedbackRequest";
      break;
    case 11:
      key = "userEmailPreference.newVenues";
      break;
    default: // header rows
      return;
    }
    // Each tap starts its own request; the list itself changes only when the reload after success
    // finishes.
    new updateNotificationPreferencesAsyncTask(key, value).execute();
  }

  private class updateNotificationPreferencesAsyncTask extends
      ClientTask<RestUser> {

    private String prefName;
    private Boolean prefValue;

    public updateNotificationPreferencesAsyncTask(String name, Boolean value) {
      super();
      prefName = name;
      prefValue = value;
    }

    @Override
    public void success(RestUser response) {
      Toast.makeText(context, "Notification preferences updated",
          Toast.LENGTH_SHORT).show();

      // A new adapter is needed because addItem and addSeparatorItem only append, so refilling the
      // old one would duplicate every row.
      lvNotifications.removeAllViewsInLayout();
      lvNotifications.setAdapter(null);
      notificationsAdapter = new NotificationsListAdapter();
      new LoadNotificationsAsyncTask().execute();
    }

    @Override
    public void fail(RestMeta meta) {
      Toast.makeText(context, "Error updating notification preferences",
          Toast.LENGTH_SHORT).show();
    }

    @Override
    public RestResponse<RestUser> doInBackground() {
      Map<String, Object> updateParams = new HashMap<String, Object>();
      updateParams.put(prefName, prefValue);
      return client.userUpdate(updateParams);
    }

  }

  private class LoadNotificationsAsyncTask extends
      ClientTask<Map<String, Object>> {

    ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
      // The dialog is not cancelable, so the user waits for the load; always() dismisses it after
      // the request finishes.
      dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
      dialog.setMessage("Loading...");
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override
    public void always() {
      super.always();
      dialog.dismiss();
    }

    @Override
    public void success(Map<String, Object> response) {
      Log.d("notify", "response: " + response);
      // Each value is cast from Object to Boolean and then unboxed into its field.
      pushNotifyCashback = (Boolean) response.get("pushNotifyCashback");
      pushNotifyJackpotSlip = (Boolean) response
          .get("pushNotifyJackpotSlip");
      pushNotifyNewVenues = (Boolean) response.get("pushNotifyNewVenues");
      cashbackPurchases = (Boolean) response.get("cashbackPurchases");
      cashbackJackpot = (Boolean) response.get("cashbackJackpot");
      receiveFriendRequest = (Boolean) response
          .get("receiveFriendRequest");
      receiveNewsletter = (Boolean) response.get("receiveNewsletter");
      weeklyStats = (Boolean) response.get("weeklyStats");
      feedbackRequest = (Boolean) response.get("feedbackRequest");
      newVenues = (Boolean) response.get("newVenues");

      // The order of these calls fixes the row positions that updateSettings maps to keys.
      notificationsAdapter.addSeparatorItem(PUSH_NOTIFICATIONS);
      notificationsAdapter.addItem("I earn money from purchases",
          pushNotifyCashback);
      notificationsAdapter.addItem("I win a jackpot or my ranking slips",
          pushNotifyJackpotSlip);
      notificationsAdapter.addItem("New venues near you (Sent Monthly)",
          pushNotifyNewVenues);

      notificationsAdapter.addSeparatorItem(EMAIL_NOTIFICATIONS);
      notificationsAdapter.addItem("I earn money from purchases",
          cashbackPurchases);
      notificationsAdapter.addItem("I win a jackpot or my ranking slips",
          cashbackJackpot);
      notificationsAdapter.addItem("I get a friend request",
          receiveFriendRequest);
      notificationsAdapter.addItem("There is new Mogl News",
          receiveNewsletter);
      notificationsAdapter.addItem("Mid-Month and End-of-Month Report",
          weeklyStats);
      notificationsAdapter.addItem("Request for feedback from a venue",
          feedbackRequest);
      notificationsAdapter.addItem("New venues near you (Sent Monthly)",
          newVenues);
      // The adapter is attached only after all twelve rows are added.
      lvNotifications.setAdapter(notificationsAdapter);
    }

    @Override
    public void fail(RestMeta meta) {
      Log.d("notify", "meta: " + meta);
      // With no preferences to show, pressing OK closes the screen as well as the dialog.
      new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
          .setTitle("Couldn't get Notifications data")
          .setMessage("Please try again later")
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              finish();
            }
          }).show();
    }

    @Override
    public RestResponse<Map<String, Object>> doInBackground() {
      return client.userPreferences();
    }

  }

}
