/*
 * Caches a business row's name view and the id of the business it shows.
 */
package com.zaltavio.util.adapters.util;

import com.zaltavio.widget.MoglFontTextView;

public class BusinessUrlViewHolder {
	public MoglFontTextView businessName;
	public String id;
}
