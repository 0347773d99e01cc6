/*
 * Shows a fixed menu of invite types in which each row pairs the label at its position with an
 * icon and opens an invite screen when tapped. Position decides both the icon and the activity: 0
 * is Facebook, 1 is contacts and 2 is email. Any later position shows its label with no icon and
 * does nothing on tap. A fresh row is inflated on every call and any recycled view is ignored, so
 * no state carries over between rows.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.activity.friends.InviteContactsActivity;
import com.zaltavio.activity.friends.InviteEmailActivity;
import com.zaltavio.activity.friends.InviteFacebookActivity;

public class FriendInviteArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] inviteTypes;

	public FriendInviteArrayAdapter(Context context, String[] inviteTypes) {
		// Also passes the array to ArrayAdapter, which serves the row count from it.
		super(context, R.layout.friend_invite_type, inviteTypes);
		this.context = context;
		this.inviteTypes = inviteTypes;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.friend_invite_type, parent,
				false);

		ImageView image = (ImageView) rowView.findViewById(R.id.imgInviteType);
		TextView tvType = (TextView) rowView.findViewById(R.id.tvInviteType);
		
		tvType.setText(inviteTypes[position]);
		
		switch (position) {
			case 0:
				image.setImageResource(R.drawable.icon_facebook);
				break;
			case 1:
				image.setImageResource(R.drawable.icon_contacts);
				break;
			case 2:
				image.setImageResource(R.drawable.icon_mail);
				break;
		}
		
		// The listener keeps the final position and the adapter's context to start the matching
		// activity.
		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch(position) {
					case 0:
						Intent inviteFacebookIntent = new Intent(context, InviteFacebookActivity.class);
						context.startActivity(inviteFacebookIntent);
						break;
					case 1:
						Intent inviteContactsIntent = new Intent(context, InviteContactsActivity.class);
						context.startActivity(inviteContactsIntent);
						break;
					case 2:
						Intent inviteEmailIntent = new Intent(context, InviteEmailActivity.class);
						context.startActivity(inviteEmailIntent);
						break;
				}
			}
		});

		return rowView;
	}

}
