/*
 * Shows the device's contacts from visible groups as a checkable, searchable list and hands the
 * picked phone numbers or emails to an invite dialog. LoadContactsAsync fills inviteContactList
 * off the UI thread, then builds ContactListAdapter, and only then attaches the search watcher,
 * whose prefix filter swaps the list the adapter reads. Binding each row loads its photo, mobile
 * numbers and emails. Tapping a row's layout or calling checkAll() adds entries to
 * selectedContacts. The send button passes that selection and the names fetched by GetUser to
 * EditInviteDialog, and onEditInviteDialogClosed clears every check and the selection.
 */
package com.zaltavio.activity.friends;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InviteContactsActivity extends MoglFragmentActivity implements EditInviteDialog.EditInviteDialogListener {
	
	 /**
	  * Set only when GetUser succeeds. It stays null if that call fails or has not finished, and
	  * the send button then passes empty names.
	  */
	 RestUser user;
	 /**
	  * Created in LoadContactsAsync.onPostExecute, so it is null until the contacts finish
	  * loading. The search watcher is attached only after that, because it calls this adapter on
	  * every change.
	  */
	 ContactListAdapter contactListAdapter;
	 ExtendedMoglClient client;
	 /**
	  * Query cursor used by LoadContactsAsync, which closes it once the rows are copied into
	  * inviteContactList.
	  */
	 Cursor cursor;
	 Uri uri;
	 Cursor gcursor;
	 /**
	  * getView, getCount and getItem all read this field rather than the adapter's own list.
	  * Filtering swaps it on the UI thread, so it always holds the rows on screen.
	  */
	 ArrayList<InviteContactType> inviteContactList;
	 /**
	  * Set in LoadContactsAsync to order contacts by display name with localized collation.
	  */
	 String sortOrder;
	 String[] projection;
	 private Context context;
	 /**
	  * Holds phone or email strings picked from a row's chooser or added by checkAll().
	  */
	 private ArrayList<String> selectedContacts;
	 private EditInviteDialog editInviteDialog;
	 /**
	  * Direction of the next checkAll() call: true checks every shown row, and false unchecks them
	  * and clears the selection.
	  */
	 boolean checkAll = true;
	 EditText etSearch;
	 ListView lvContacts;
	 SimpleCursorAdapter m_slvAdapter;
	 private TextView tvCheckAll;
	 private Button btnSendInvite;

	 
	 //onCreate******************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_contacts_layout);

		context = this;
		selectedContacts = new ArrayList<String>();

		etSearch = (EditText) findViewById(R.id.etSearch);

		tvCheckAll = (TextView) findViewById(R.id.tvCheckAll);
		btnSendInvite = (Button)findViewById(R.id.btnSendInvite);
		lvContacts = (ListView) findViewById(R.id.lvContacts);
		// Flips only the row's checked flag and its check image. selectedContacts is left as it is
		// here, unlike in the listener that getView sets on the row layout.
		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					InviteContactType contact = contactListAdapter.getItem(position);
					ImageView check = (ImageView) view.findViewById(R.id.imgInviteCheck);
					if (!contact.isChecked()){
						contact.setChecked(true);
						check.setImageResource(R.drawable.invite_contact_checked);
					} else{
						contact.setChecked(false);
						check.setImageResource(R.drawable.invite_contact_unchecked);
					}			
				}
			});
		
		tvCheckAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkAll();
			}

		});

		btnSendInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty selection shows a toast instead of the dialog.
				if (!selectedContacts.isEmpty()){					
					//Show the edit dialog fragment
					editInviteDialog = new EditInviteDialog();
					Bundle args = new Bundle();
					args.putStringArrayList("contactList", selectedContacts);
					args.putString("userFirstName", user == null ? "" : user.firstname);
					args.putString("userLastName", user == null ? "" : user.lastname);
					
					// Calculate analytics fields to track
					args.putString("analyticsMethod", "Contacts");
					args.putInt("analyticsNumSent", selectedContacts.size());
					// Counts the rows in inviteContactList, which after a search holds only the
					// matching rows. With 40 contacts and a search showing 5, this is 5.
					args.putInt("analyticsNumPossible", inviteContactList.size());
					
					editInviteDialog.setArguments(args);
					editInviteDialog.show(getSupportFragmentManager(), "editInviteDialog");
				}else{
					Toast.makeText(context, "Please select at least one contact to invite", Toast.LENGTH_SHORT).show();
				}
			}

		});

		// Keeps the keyboard hidden when the screen opens, even though the search box is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Both tasks use the thread pool executor, so the user fetch runs alongside the contacts
		// load instead of waiting behind it.
		new LoadContactsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		// client has to be set before GetUser starts, because GetUser's doInBackground calls it.
		client = (ExtendedMoglClient)MOGLService.getClient();
		new GetUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		trackPageView("Invite Contacts");
	}

	/**
	 * Toggle over the rows now in the adapter. With three rows and checkAll true, all three are
	 * checked, their first numbers or emails are added, and the flag becomes false. The next call
	 * unchecks them and clears the whole selection.
	 */
	public void checkAll(){
			// The loop runs up to getCount(), which reads inviteContactList, so only the rows a
			// search currently shows are touched.
			for (int i = 0; i < contactListAdapter.getCount(); i++){
				contactListAdapter.getItem(i).setChecked(checkAll);
				contactListAdapter.notifyDataSetChanged();
				// Adds the contact's first mobile number or email (binding its row loads them), without
				// checking whether the entry is already present.
				InviteContactType contact = contactListAdapter.getItem(i);
				// getView called with no recycled view inflates a throwaway row that is never
				// shown, just to run loadContactData for this contact.
				if (checkAll && contact.getContactList() == null)
					contactListAdapter.getView(i, null, lvContacts);
				// Rows with neither a phone nor an email are skipped. For the rest, get(0) is the
				// first mobile number if there is one, else the first email, because
				// loadContactData puts phones first.
				if (checkAll && (contact.hasPhone() || contact.hasEmail()))
					selectedContacts.add(contact.getContactList().get(0));
			}
			if (checkAll){
				checkAll = false;
			} else{
				// Unchecking clears the whole selection, including entries picked through a row's
				// chooser.
				selectedContacts.clear();
				checkAll = true;
			}					
	}


	/**
	 * Returns null when the contact has no photo, and getView then shows the default contact
	 * image. A failure to close the stream is only printed, and the decoded bitmap is still
	 * returned.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long  id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		Bitmap photo = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return photo;
	}

	//onDestroy*********************************************************************************************************************
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the search watcher so no filter runs against the adapter after the activity is
		// gone.
		etSearch.removeTextChangedListener(filterTextWatcher);
	}

	//loadContactData**************************************************************************************************************
	public void loadContactData(InviteContactType contactData, int position, ContactViewHolder clv){
		// Runs two content queries on the calling thread each time a row is bound, and rebuilds
		// the contact's entry list from scratch.
		String id = contactData.getId().toString();
		ArrayList<String> userInfo = new ArrayList<String>();
		ArrayList<String> userPhones = new ArrayList<String>();
		ArrayList<String> userEmails = new ArrayList<String>();

		ContentResolver cr = getContentResolver();
		// Only numbers of the mobile type are read. The type constant is joined into the selection
		// text, while the contact id goes in as a bound argument.
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ? AND "+ContactsContract.CommonDataKinds.Phone.TYPE + " = " + 
				ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{id}, null);		

		while (pCur.moveToNext()) {
			String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
			if (phone != null && phone.length()>0)
				userPhones.add(phone);
		}
		pCur.close();		

		// Get all e-mails
		Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
				ContactsContract.CommonDataKinds.Email.ADDRESS,
				ContactsContract.CommonDataKinds.Email.TYPE },
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null); 
		// Emails of every type are read, unlike phones.
		while (emailCur.moveToNext()) { 
			String email = emailCur.getString( emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)); 
			if (email != null && email.length()>0)
				userEmails.add(email);
		}
		emailCur.close();

		// Add Emails and phones to contact array list

		if (!userPhones.isEmpty()){
			// Phones go in before emails, so index 0 is a mobile number whenever one exists. Two
			// numbers and one email give a three-entry list with the email last.
			userInfo.addAll(userPhones);
			contactData.setHasPhone(true);
			clv.phoneIcon.setVisibility(View.VISIBLE);
		}
		if (!userEmails.isEmpty()){
			userInfo.addAll(userEmails);
			contactData.setHasEmail(true);
			clv.emailIcon.setVisibility(View.VISIBLE);
		}	

		// With no phone or email, the list holds only this message and both flags stay false, so
		// getView hides the row's check icon.
		if (userPhones.isEmpty() && userEmails.isEmpty())
			userInfo.add("This contact does not have an email address or mobile phone number.");	

		contactData.setContactList(userInfo);
	}

	// ViewHolder design pattern improves performance of list view adapters
	protected static class ContactViewHolder {
		/**
		 * Stored in the row view's tag, so a recycled row reuses these child views without looking
		 * them up again.
		 */
		protected TextView name;
		protected ImageView photo;
		protected ImageView inviteCheck;
		protected ImageView phoneIcon;
		protected ImageView emailIcon;
		protected RelativeLayout rlContactListRow;
		protected int position;

	}

	//ContactListAdapter***************************************************************************************************************************
	public class ContactListAdapter extends ArrayAdapter<InviteContactType> implements Filterable {
		private Context context;
		private int textViewResourceId;
		ArrayList<InviteContactType> filteredList = new ArrayList<InviteContactType>();
		/**
		 * Keeps the complete loaded list. The filter always matches against it, and an empty
		 * search or zero matches restores it.
		 */
		ArrayList<InviteContactType> storedContacts = new ArrayList<InviteContactType>();
		public ContactListAdapter(Context context, int textViewResourceId,
				ArrayList<InviteContactType> inviteContactList) {
			// The list given to super is the same one inviteContactList holds at first, but
			// getCount and getItem below read the outer field instead.
			super(context, textViewResourceId, inviteContactList);
			this.context = context;
			this.textViewResourceId = textViewResourceId;
			storedContacts = inviteContactList;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			final ContactViewHolder viewHolder;
			// Reads the list the filter last published, so position lines up with getCount().
			final InviteContactType contactData = inviteContactList.get(position);

			// A new row is inflated only when the list view offers no recycled one.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(textViewResourceId, null);
				viewHolder = new ContactViewHolder();
				viewHolder.rlContactListRow = (RelativeLayout) view.findViewById(R.id.rlContactListRow);
				viewHolder.name = (TextView) view.findViewById(R.id.txtUserName);
				viewHolder.photo = (ImageView) view.findViewById(R.id.imgUser);
				viewHolder.inviteCheck = (ImageView) view.findViewById(R.id.imgInviteCheck);
				viewHolder.phoneIcon = (ImageView) view.findViewById(R.id.btnPhoneIcon);
				viewHolder.emailIcon = (ImageView) view.findViewById(R.id.btnEmailIcon);
				view.setTag(viewHolder);
			}			

			else {
				view = convertView;
				viewHolder = (ContactViewHolder) view.getTag();
			}

			viewHolder.name.setText(contactData.getName());
			viewHolder.name.setTag(contactData.getId().toString());	
			
			// The photo is read and decoded again on every bind and stored on the contact.
			contactData.setPicture(loadContactPhoto(context.getContentResolver(), contactData.getId()));
			if (contactData.getPicture() != null)
			viewHolder.photo.setImageBitmap(contactData.getPicture());
			else
				viewHolder.photo.setImageResource(R.drawable.contact);

			// Set images for check box, people, email, and phone icons
			
			if (contactData.isChecked())
				viewHolder.inviteCheck.setImageResource(R.drawable.invite_contact_checked);
			else
				viewHolder.inviteCheck.setImageResource(R.drawable.invite_contact_unchecked);
			
			// Fills the contact's entries and phone and email flags before the click handler and
			// the icon visibility below use them.
			loadContactData(contactData, position, viewHolder);

			// Check if checked and set image accordingly.
			if (contactData.isChecked()){
				viewHolder.inviteCheck.setImageResource(R.drawable.invite_contact_checked);
				viewHolder.inviteCheck.invalidate();
			}else{
				viewHolder.inviteCheck.setImageResource(R.drawable.invite_contact_unchecked);
				viewHolder.inviteCheck.invalidate();
			}


			// A new listener is set on each bind, so a recycled row acts on the contact it now
			// shows.
			viewHolder.rlContactListRow.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String[] tempArr = new String [contactData.getContactList().size()];			
					final String[] userInfoArr = contactData.getContactList().toArray(tempArr);
					// A checked row is unchecked at once, and each of its entries is removed from
					// the selection.
					if (contactData.isChecked()){
						contactData.setChecked(false);
						for (String s: userInfoArr){
							if (selectedContacts.contains(s)){
								selectedContacts.remove(s);
							}
						}
					} else{
						// An unchecked row opens a chooser of its numbers and emails. Only picking
						// one adds that entry and checks the row; Cancel leaves it unchecked.
						AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
						builder.setItems(userInfoArr, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								selectedContacts.add(userInfoArr[which]);
								contactData.setChecked(true);
								notifyDataSetChanged();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}

					// This refresh runs right after the chooser opens, before any pick, so the
					// pick's own notifyDataSetChanged is what shows the new check.
					notifyDataSetChanged();

				}
			});

			if (contactData.hasPhone())
				viewHolder.phoneIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.phoneIcon.setVisibility(View.GONE);

			if (contactData.hasEmail())
				viewHolder.emailIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.emailIcon.setVisibility(View.GONE);

			// Rows with neither a phone nor an email get no check icon.
			if (!contactData.hasEmail() && !contactData.hasPhone())
				viewHolder.inviteCheck.setVisibility(View.GONE);
			else
				viewHolder.inviteCheck.setVisibility(View.VISIBLE);

			return view;
		}

		@Override
		public Filter getFilter() {
			// A new Filter is built on each call, and the text watcher asks for one on every
			// change.
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();

					//If there's nothing to filter on, return the original data for your list
					if (constraint == null || constraint.length() == 0) {
						results.values = storedContacts;
						results.count = storedContacts.size();
					} else {
						List<InviteContactType> filteredList = new ArrayList<InviteContactType>();
						// Runs on the filter thread, so it matches against the full list and leaves
						// the displayed list to publishResults.
						for (InviteContactType friend : storedContacts) {
							// Filter all results that start with search constraint
							if (friend.getName().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
								// The match is case-insensitive and on the start of the whole
								// name: jo keeps John Smith and Joanne but drops Bob Jones.
								filteredList.add(friend);
							}
						}
						results.values = filteredList;
						results.count = filteredList.size();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// On zero matches the displayed list goes back to the full stored list.
					if (results.count == 0) {
						inviteContactList = storedContacts;
						notifyDataSetInvalidated();
					} else {
						// Only the outer field is swapped. The list handed to the ArrayAdapter
						// constructor still holds every contact.
						inviteContactList = (ArrayList<InviteContactType>) results.values;
						notifyDataSetChanged();
					}
				}

			};
		}

		@Override
		public int getCount() {
			return inviteContactList.size();
		}

		@Override
		public InviteContactType getItem(int position) {
			return inviteContactList.get(position);
		}

	};

	// TextWatcher for search text box
	public TextWatcher filterTextWatcher = new TextWatcher() {    

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering runs asynchronously, so this notifyDataSetChanged redraws the old rows,
			// and the new ones appear when publishResults runs.
			contactListAdapter.getFilter().filter(s.toString());
			contactListAdapter.notifyDataSetChanged();
		}

	};

	//LoadContactsAsync*****************************************************************************************************************************
	private class LoadContactsAsync extends AsyncTask <Void, Void, Void> {	    	

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it covers the screen until onPostExecute
			// dismisses it.
			dialog = new ProgressDialog(InviteContactsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("Loading Contacts...");
			dialog.setCancelable(false);
			dialog.show();	
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A fresh list replaces inviteContactList on the background thread. The adapter is
			// built on it only after this method returns.
			inviteContactList = new ArrayList<InviteContactType>();


			// Run query
			Uri uri = ContactsContract.Contacts.CONTENT_URI;

			// The desired columns to be bound
			String[] contactFields = new String[] {
					ContactsContract.Contacts._ID,			
					ContactsContract.Contacts.DISPLAY_NAME};

			// Only contacts in visible groups
			String[] cfSelectionArgs = null;
			sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

			ContentResolver cr = getContentResolver();
			// Only contacts in visible groups are read, sorted by display name with localized
			// collation.
			cursor = cr.query(uri, contactFields, "in_visible_group = '1'", cfSelectionArgs, sortOrder );	       
			int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			while (cursor.moveToNext()) {

				// Contacts with a null or empty display name are skipped.
				if (cursor.getString(nameColumn) != null && cursor.getString(nameColumn).length()>0){
					InviteContactType contactData = new InviteContactType(cursor.getString(nameColumn),null, cursor.getLong(idColumn));
					// Put it in list
					inviteContactList.add(contactData);
				}
			}

			cursor.close();	

			return null;
		}	

		@Override
		protected void onPostExecute(Void result) {
			
			lvContacts.setTextFilterEnabled(true);
			
			// Build the adapter        	
			contactListAdapter = new ContactListAdapter(InviteContactsActivity.this, R.layout.contact_list_row, inviteContactList);

			// The search watcher is added after the adapter is set, because the watcher calls
			// contactListAdapter on every change.
			lvContacts.setAdapter(contactListAdapter);
			// Add Search Listener
			etSearch.addTextChangedListener(filterTextWatcher);
			dialog.dismiss();
		}
	}


	@Override
	public void onEditInviteDialogClosed() {
		// Clear all checked
		checkAll = false; // Will be reversed in check all call
		// With the flag set to false, checkAll() unchecks every shown row and clears
		// selectedContacts, which leaves the flag true for the next tap.
		checkAll();
		lvContacts.requestLayout();
	}
		
	/**
	 * Fetches the "self" user through client.userGet. On failure nothing happens and user stays as
	 * it was.
	 */
	private class GetUser extends ClientTask<RestUser> {
		@Override
		public RestResponse<RestUser> doInBackground() {
			return client.userGet("self");
		}

		public void fail(RestMeta meta) {}

		public void success(RestUser result) {
			// Set the user properties
			user = result;
		}
	}


}
