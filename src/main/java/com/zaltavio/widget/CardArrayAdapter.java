/*
 * Lists saved payment cards, one row each, showing the card brand with its last four digits, plus
 * an extra icon and label for the primary card only. A row is inflated only when no recycled one
 * is given, and its three views are looked up again on every call.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.api.v2.model.RestCard;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CardArrayAdapter extends ArrayAdapter<RestCard> {
	private Context context;
	private ArrayList<RestCard> cards;
	private int textViewResourceId;

	public CardArrayAdapter(Context context, int textViewResourceId,
			ArrayList<RestCard> cards) {
		super(context, textViewResourceId, cards);
		this.context = context;
		this.cards = cards;
		this.textViewResourceId = textViewResourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	  View view = convertView;
	  NumberFormat.getCurrencyInstance().setMaximumFractionDigits(2);
	  RestCard card = cards.get(position);

	  if (view == null) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(textViewResourceId, null);
	  }
	  ImageView primary = (ImageView) view.findViewById(R.id.card_primary);		
	  TextView last4 = (TextView) view.findViewById(R.id.card_last4);
	  TextView activeCard = (TextView) view.findViewById(R.id.activeCard);
	  String cardText = "";
	
	  // Only Visa, American Express and MasterCard get a name; any other type leaves cardText
	  // empty, so the row reads as a space followed by the digits.
	  switch (card.cardType) {
	  		case VISA:
	  			cardText = "Visa";
	  			break;
	  		case AMERICAN_EXPRESS:
	  			cardText = "American Express";
	  			break;
	  		case MASTERCARD:
	  			cardText = "MasterCard";
	  			break;
	  }
	  
	  // For example, VISA with last4 "4242" shows "Visa 4242".
	  last4.setText(cardText + " " + card.last4);
	  
	  // Both views are set in each branch, so a recycled row never keeps the earlier card's
	  // primary marks.
	  if (card.primary) {
		  primary.setVisibility(View.VISIBLE);
		  activeCard.setVisibility(View.VISIBLE);
	  } else {
		  primary.setVisibility(View.GONE);
		  activeCard.setVisibility(View.GONE);
	  }
		  		
	  return view;
	}
}
