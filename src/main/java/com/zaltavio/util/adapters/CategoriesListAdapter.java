/*
 * Shows a list of category names, one row each with the name and a matching icon. Rows are
 * inflated from the constructor's layout id, and their icon and text views are cached in a
 * CategoryViewHolder kept in the row's tag, so a recycled row is only rebound. The icon comes from
 * an exact, case-sensitive match of the name against a fixed set of labels, and any name outside
 * that set gets the same icon as "All".
 */
package com.zaltavio.util.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zaltavio.R;
import com.zaltavio.widget.MoglFontTextView;

import java.util.List;

public class CategoriesListAdapter extends ArrayAdapter<String> {
	private Context context;
	private List<String> categories;
	private int textViewResourceId;

	public CategoriesListAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.categories = objects;
		this.textViewResourceId = textViewResourceId;

		// Logs the whole list through its toString at debug level under the tag "search".
		Log.d("search", "SearchFrag categories: " + objects);
	}

	/**
	 * Holds the two views looked up once for each inflated row.
	 */
	public class CategoryViewHolder {
		public ImageView categoryIcon;
		public MoglFontTextView categoryName;
	}

	// This is called for every resource in the list
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// contentEquals below throws a NullPointerException if the list holds a null entry.
		final String category = this.categories.get(position);
		CategoryViewHolder viewHolder;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(textViewResourceId, null);
			viewHolder = new CategoryViewHolder();

			viewHolder.categoryIcon = (ImageView) view
					.findViewById(R.id.img_category_image);
			viewHolder.categoryName = (MoglFontTextView) view
					.findViewById(R.id.tv_category_name);

			view.setTag(viewHolder);
		} else {
			viewHolder = (CategoryViewHolder) view.getTag();
		}

		// Picks the drawable by comparing the whole name; for example "Coffee & Tea" maps to
		// category_coffee_and_tea, while "coffee & tea" or "Coffee" match nothing and fall to the
		// default.
		int catImage;

		if (category.contentEquals("American")) {
			catImage = R.drawable.category_american;
		} else if (category.contentEquals("Asian")) {
			catImage = R.drawable.category_asian;
		} else if (category.contentEquals("Barbeque")) {
			catImage = R.drawable.category_barbecue;
		} else if (category.contentEquals("Breakfast")) {
			catImage = R.drawable.category_breakfast;
		} else if (category.contentEquals("Burgers")) {
			catImage = R.drawable.category_burgers;
		} else if (category.contentEquals("Coffee & Tea")) {
			catImage = R.drawable.category_coffee_and_tea;
		} else if (category.contentEquals("Dessert")) {
			catImage = R.drawable.category_dessert;
		} else if (category.contentEquals("Drinks")) {
			catImage = R.drawable.category_drinks;
		} else if (category.contentEquals("Fast Food")) {
			catImage = R.drawable.category_fast_food;
		} else if (category.contentEquals("Fine Dining")) {
			catImage = R.drawable.category_fine_dining;
		} else if (category.contentEquals("International")) {
			catImage = R.drawable.category_international;
		} else if (category.contentEquals("Italian")) {
			catImage = R.drawable.category_italian;
		} else if (category.contentEquals("Juice")) {
			catImage = R.drawable.category_juice;
		} else if (category.contentEquals("Mexican")) {
			catImage = R.drawable.category_mexican;
		} else if (category.contentEquals("Nightlife")) {
			catImage = R.drawable.category_nightlife;
		} else if (category.contentEquals("Pizza")) {
			catImage = R.drawable.category_pizza;
		} else if (category.contentEquals("Sandwiches")) {
			catImage = R.drawable.category_sandwiches;
		} else if (category.contentEquals("Seafood")) {
			catImage = R.drawable.category_seafood;
		} else if (category.contentEquals("Vegetarian")) {
			catImage = R.drawable.category_vegetarian;
		} else if (category.contentEquals("All")) {
			catImage = R.drawable.category_all;
		} else if (category.contentEquals("Bookmarks")) {
			catImage = R.drawable.category_bookmark;
		} else {
			catImage = R.drawable.category_all;
		}

		// Text and icon are set on every call, so a recycled row shows only its new category.
		viewHolder.categoryName.setText(category);
		viewHolder.categoryIcon.setImageResource(catImage);

		return view;
	}

}
