/*
 * Shows the device's contacts as rows of an invite list and narrows them by a name prefix. Each
 * call to getView binds one row: it loads the photo, then queries the contacts provider for mobile
 * numbers and email addresses, which marks the contact as reachable by phone or email before the
 * icons and the invite check are shown or hidden. The row's contact is handed to loadContactData
 * through the shared field inviteContact. The filter matches against originalList, a copy of the
 * full list taken at construction, and publishes by clearing and refilling the adapter, so an
 * empty query brings every contact back.
 */
package com.zaltavio.activity.friends;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.service.DataService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<InviteContactType> implements Filterable {

	/**
	 * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	protected static class ContactListView {
		protected int position;
		protected RelativeLayout rlContactListRow;
		protected TextView name;
		protected ImageView photo;
		protected ImageView inviteCheck;
		protected ImageView phoneIcon;
		protected ImageView emailIcon;
	}
	
	private static DataService dataService = DataService.getInstance();
	private final Activity activity;
	/**
	 * The adapter's backing list, so filtering through clear and add changes it in place.
	 */
	private ArrayList<InviteContactType> list;
	/**
	 * Full set of contacts that every filter pass starts from; it is a separate list object, so
	 * clearing the adapter leaves it intact.
	 */
	private ArrayList<InviteContactType> originalList = new ArrayList<InviteContactType>();
	/**
	 * Set by getView for the row being bound and read by loadContactData, which must therefore run
	 * after this is assigned.
	 */
	InviteContactType inviteContact;
	private Filter filter;
	private Boolean noContactData = false;
	private Boolean hasEmail = false;
	private Boolean hasPhone = false;
	/**
	 * Guards the copy of originalList during filtering and the refill of the adapter when results
	 * are published.
	 */
	private final Object mLock = new Object();
	
	public ContactListAdapter(Activity activity, ArrayList<InviteContactType> objects) {
		super(activity, R.layout.contact_list_row, objects);
		this.activity = activity;
		this.list = objects;
		
		cloneList(objects);
	}

	/**
	 * Returns null when the contact has no photo stream; a failure to close the stream is only
	 * logged and the decoded bitmap is still returned.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) return null;
		Bitmap photo = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return photo;
	}

	protected void cloneList(ArrayList<InviteContactType> items) {
		originalList = new ArrayList<InviteContactType>();
		originalList.addAll(items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListView clv;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.contact_list_row, null);
			clv = new ContactListView();
			clv.rlContactListRow = (RelativeLayout) convertView.findViewById(R.id.rlContactListRow);
			clv.name = (TextView) convertView.findViewById(R.id.txtUserName);
			clv.photo = (ImageView) convertView.findViewById(R.id.imgUser);
			clv.inviteCheck = (ImageView) convertView.findViewById(R.id.imgInviteCheck);
			clv.phoneIcon = (ImageView) convertView.findViewById(R.id.btnPhoneIcon);
			clv.emailIcon = (ImageView) convertView.findViewById(R.id.btnEmailIcon);
			
			convertView.setTag(clv);
		} else {
			clv = (ContactListView) convertView.getTag();
		}
		
		inviteContact = list.get(position);
		clv.name.setText(inviteContact.getName());
		
		// The photo is reloaded on every bind, including for recycled rows; a null result falls
		// back to the placeholder drawable.
		inviteContact.setPicture(ContactListAdapter.loadContactPhoto(activity.getContentResolver(), inviteContact.getId()));
		if (inviteContact.getPicture() == null) {
			clv.photo.setImageResource(R.drawable.contact);
		} else {
			clv.photo.setImageBitmap(inviteContact.getPicture());
		}
		
		if (inviteContact.isChecked()) {
			clv.inviteCheck.setImageResource(R.drawable.invite_contact_checked);
		} else {
			clv.inviteCheck.setImageResource(R.drawable.invite_contact_unchecked);
		}
		
		// Must run before the checks below, because it is what sets hasPhone and hasEmail on the
		// contact; it only ever sets them to true.
		loadContactData(inviteContact.getId(), position, clv);

		if (inviteContact.hasPhone()) {
			clv.phoneIcon.setVisibility(View.VISIBLE);
		} else {
			clv.phoneIcon.setVisibility(View.GONE);
		}

		if (inviteContact.hasEmail()) {
			clv.emailIcon.setVisibility(View.VISIBLE);
		} else {
			clv.emailIcon.setVisibility(View.GONE);
		}
		
		// A contact with neither a phone nor an email has no invite check, so it cannot be
		// selected.
		if (!inviteContact.hasEmail() && !inviteContact.hasPhone()) {
			clv.inviteCheck.setVisibility(View.GONE);
		} else {
			clv.inviteCheck.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		// Created on first use and reused afterwards.
		if (filter == null){
			filter = new ContactNameFilter();
		}
		return filter;
	}

	/**
	 * Runs two provider queries with the contact id bound as a parameter: the phone query keeps
	 * only mobile numbers, while the email query accepts any type. Null or empty values are
	 * skipped in both.
	 */
	public void loadContactData(Long cursorId, int position, ContactListView clv) {
		String id = cursorId.toString();
		ArrayList<String> userInfo = new ArrayList<String>();
		ArrayList<String> userPhones = new ArrayList<String>();
		ArrayList<String> userEmails = new ArrayList<String>();
		
		ContentResolver cr = getContext().getContentResolver();
		
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, 
		        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?" + " AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 
		        new String[]{ id }, null);
		while (pCur.moveToNext()) {
			String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			if (phone != null && phone.length() > 0) {
				userPhones.add(phone);
			}
		}
		pCur.close();
		
		Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE}, 
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null); 
				while (emailCur.moveToNext()) { 
				// This would allow you get several email addresses
				String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (email != null && email.length() > 0) {
					userEmails.add(email);
				}
		}
		emailCur.close();
		// Flags are only raised here, never cleared, so a contact already marked keeps its icon.
		if (!userPhones.isEmpty()) { 
			userInfo.addAll(userPhones);
			inviteContact.setHasPhone(true);
			clv.phoneIcon.setVisibility(View.VISIBLE);
		}
		if (!userEmails.isEmpty()) {
			userInfo.addAll(userEmails);
			inviteContact.setHasEmail(true);
			clv.emailIcon.setVisibility(View.VISIBLE);
		}
		// Reached only when both queries found nothing usable.
		if (userPhones.isEmpty() && userEmails.isEmpty()) {
			userInfo.add("This contact does not have an email address or mobile phone number.");
			noContactData = true;
		}
	}

	private class ContactNameFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults results = new FilterResults();
			
			// A null or empty constraint returns originalList itself rather than a filtered copy.
			if (constraint == null || constraint.length() == 0) {
				results.values = originalList;
				results.count = originalList.size();
			} else {
				synchronized (mLock) {
					// Matching is a case-insensitive prefix test on the whole name: "an" matches
					// "Anna" but not "Joanne".
					String prefix = constraint.toString().toLowerCase();
					ArrayList<InviteContactType> filteredItems = new ArrayList<InviteContactType>();
					ArrayList<InviteContactType> localItems = new ArrayList<InviteContactType>();
					// Iterates over a copy made under the lock, so a concurrent cloneList that
					// replaces originalList cannot disturb the loop.
					localItems.addAll(originalList);
					
					final int count = localItems.size();
					
					for (int i = 0; i < count; i++) {
						final InviteContactType item = localItems.get(i);
						final String itemName = item.getName().toString().toLowerCase();
						
						if (itemName.startsWith(prefix)) {
							filteredItems.add(item);
						}
					}
					results.values = filteredItems;
					results.count = filteredItems.size();
				}
			}
			return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (mLock) { 
				// The adapter is emptied and refilled one item at a time from the results; because
				// originalList is a different object from the backing list, clearing does not lose
				// the source.
				ArrayList<InviteContactType> localItems = (ArrayList<InviteContactType>) results.values;
		        notifyDataSetChanged();
		        clear();
		       
		        for (InviteContactType gi : localItems) {
		        	add(gi);
		        }
			}
		}
	}
}
