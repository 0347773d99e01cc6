/*
 * Binds each BusinessInfo in the list to a row showing its name, reusing rows the list view hands
 * back. A new row is inflated from the layout id given to the constructor. Its name view and the
 * business id are kept in a BusinessUrlViewHolder stored as the row's tag, so a recycled row skips
 * the view lookup and its tag carries the id of the business it shows now.
 */
package com.zaltavio.util.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zaltavio.R;
import com.zaltavio.util.BusinessInfo;
import com.zaltavio.util.adapters.util.BusinessUrlViewHolder;
import com.zaltavio.widget.MoglFontTextView;

import java.util.List;

public class BusinessInfoListAdapter extends ArrayAdapter<BusinessInfo> {
	private Context context;
	private int textViewResourceId;

	private List<BusinessInfo> businessListings;

	public BusinessInfoListAdapter(Context context, int textViewResourceId,
			List<BusinessInfo> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.businessListings = objects;
	}

	// This is called for every resource in the list
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BusinessInfo bizInfo = this.businessListings.get(position);

		BusinessUrlViewHolder holder;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against the parent without attaching it, so the list view adds the row
			// itself and the layout's size params still apply.
			row = inflater.inflate(this.textViewResourceId, parent, false);

			holder = new BusinessUrlViewHolder();
			holder.businessName = (MoglFontTextView) row
					.findViewById(R.id.suggestion_text);

			row.setTag(holder);
		} else {
			holder = (BusinessUrlViewHolder) row.getTag();
		}

		holder.businessName.setText(bizInfo.getName());
		holder.id = bizInfo.getId();

		return row;
	}

}
