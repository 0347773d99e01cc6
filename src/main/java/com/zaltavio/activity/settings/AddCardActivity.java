/*
 * Collects a card number and an expiration month and year, then submits them through the client's
 * cardsAdd call. The month and year fields open single-choice dialogs when they gain focus and
 * write the chosen item back into the field. saveCardClickHandler requires the authorization
 * checkbox and three non-empty fields before it starts SaveCardAsyncTask. That task shows a
 * progress dialog, finishes the activity on success and lists server error details on failure.
 * When the intent carries showSkip as true, a skip label appears that opens
 * DontLikeCashbackActivity.
 */
package com.zaltavio.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.DontLikeCashbackActivity;
import com.zaltavio.api.v2.model.RestCard;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCardActivity extends MoglFragmentActivity implements View.OnFocusChangeListener{

	// Regex Pattern for Mastercard
	private static final String MASTERCARD_REGEX = "^5[1-5][0-9]{14}$";
	
	// Activity context
	private Context context;
	
	// Mogl Client
	private ExtendedMoglClient client;
	
	// Year List View Items
	private CharSequence[] yearItems;
	/**
	 * Static, so all instances share it; its format gives the four-digit current year, which
	 * parseInt turns into currentYear.
	 */
	private static SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy");
	/**
	 * Field initializers run before the constructor body, so currentYear is ready when yearItems
	 * is filled.
	 */
	private int currentYear = Integer.parseInt(simpleDateformat.format(new Date()));
	
	// Month List View Items
	private static final CharSequence[] MONTH_ITEMS = {"01", "02", "03", "04", "05",
		"06", "07", "08", "09", "10","11","12"};
	
    // Text View Skip label
    private TextView tvSkip;
    private CheckBox chkIAgree;
    
    // Card Info
	private EditText cardNumber;
	private EditText expirationMonth;
	private EditText expirationYear;
	
	/**
	 * Fills nine year labels counting up: index 0 is currentYear and index 8 is currentYear+8.
	 */
	public AddCardActivity() {
		yearItems = new CharSequence[9];
		for (int i=0; i<9; i++ ){
			yearItems[i] = "" + (currentYear+i);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_card_layout);
        context = this;
		
        // Initialize Views
        cardNumber = (EditText)findViewById(R.id.card_number);
        expirationMonth = (EditText)findViewById(R.id.card_exp_month);
        expirationYear = (EditText)findViewById(R.id.card_exp_year);
        chkIAgree = (CheckBox)findViewById(R.id.chkIAgree);
        
        try {
	        // getBoolean returns false when the key is absent, so the label appears only when
	        // showSkip is explicitly true. Any exception in this block is printed, and onCreate
	        // carries on.
	        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("showSkip") != false) {
	        	tvSkip = (TextView)findViewById(R.id.tvSkip);
	        	tvSkip.setVisibility(View.VISIBLE);
	        	tvSkip.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(AddCardActivity.this, DontLikeCashbackActivity.class);
						startActivity(i);
					}
				});
	        }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
		
        //Add Listeners to Views
        expirationMonth.setOnFocusChangeListener(this);
        // Both fields share this activity as their focus listener; onFocusChange tells them apart
        // by view id.
        expirationYear.setOnFocusChangeListener(this);
        
        // MOGL API Client
 		client = (ExtendedMoglClient) MOGLService.getClient();
        
 		trackPageView("Link Card");
    }
    
	/**
	 * Acts only when a view gains focus, and any view other than the month field is treated as the
	 * year field. The dialog opens with no preselected item (-1). Tapping item i writes
	 * MONTH_ITEMS[i] or yearItems[i] and closes the dialog; for example, item 2 writes "03".
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if ( v.getId() == R.id.card_exp_month) {
				 new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).
				 setTitle("Expiration Month:").
				 setSingleChoiceItems(MONTH_ITEMS, -1, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog,  int item) {
				     // Show the selected month
					  expirationMonth.setText(MONTH_ITEMS[item]);
				      dialog.cancel();
				  }
				 }).show();
			} else {
				 new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).
				 setTitle("Expiration Year:").
				 setSingleChoiceItems(yearItems, -1, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog,  int item) {
				     // Show the selected year
					  expirationYear.setText(yearItems[item]);
				      dialog.cancel();
				  }
				 }).show();
			}
			
		}
	}

	
	
	/**
	 * Holds the typed number and the parsed month and year. The progress dialog is created in
	 * onPreExecute and dismissed in always, so those two overrides stay paired.
	 */
	private class SaveCardAsyncTask extends ClientTask<RestCard> {

		private ProgressDialog dialog;
		
		private String cardNumber;
		private Integer expirationMonth; 
		private Integer expirationYear;
		
		public SaveCardAsyncTask(String cardNumber, Integer expirationMonth, Integer expirationYear ) {
			this.cardNumber = cardNumber;
			this.expirationMonth = expirationMonth; 
			this.expirationYear = expirationYear;
		}
		@Override
		public void always() {
			dialog.dismiss();
		}
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		public void success(RestCard response) {
			Toast.makeText(context, "Card added successfully", Toast.LENGTH_SHORT).show();
			// A JSONException here is printed, and finish still runs afterwards.
			try {
				JSONObject props = new JSONObject();
				props.put("Action Type", "Added");
				props.put("Card Type", response.cardType.toString());
				props.put("Card Scanned", "NO");
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			finish();
		}

		@Override
		public void fail(RestMeta meta) {
			StringBuilder message = new StringBuilder();
			
			// Each null level falls back to one generic line, so the dialog always has a message.
			// Otherwise it shows one "- detail" line per error entry.
			if (meta != null && meta.errorDetails != null && meta.errorDetails.keySet() != null) {
				for (String key : meta.errorDetails.keySet()) {
					message.append("- ");
					message.append(meta.errorDetails.get(key));
					message.append("\n");
				}
			} else {
				message.append("- ");
				message.append(" Unable to access reason for failure; please try again in a little while.");
				message.append("\n");
			}
						
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("Unable to add card")
				   .setMessage(message)
				   .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
				   }
			   })
			   .show();
		}

		@Override
		public RestResponse<RestCard> doInBackground() {
			// Month and year are unboxed here; saveCardClickHandler parsed them from the field
			// text.
			return client.cardsAdd(cardNumber, expirationMonth.intValue(), expirationYear.intValue());
		}
	}
	
	/**
	 * The checkbox is checked first, then the three fields. Month and year text is parsed with
	 * Integer.valueOf, so "07" from the month dialog becomes 7.
	 */
	public void saveCardClickHandler(View view) {
		
		if ( chkIAgree.isChecked() == true ) {
		
			if ( cardNumber.getText().toString().isEmpty()  == false && 
					expirationMonth.getText().toString().isEmpty() == false && 
					expirationYear.getText().toString().isEmpty()  == false ) {
			
				new SaveCardAsyncTask(cardNumber.getText().toString(),
				Integer.valueOf(expirationMonth.getText().toString()), 
				Integer.valueOf(expirationYear.getText().toString()))
				.execute();
			
			} else {
			
				AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage("Card number or date fields can't be empty")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           	public void onClick(DialogInterface dialog, int which) {
		        	   dialog.dismiss();
		           	}
				}).show();
			}
		} else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			builder.setMessage("Please check the authorization box")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           	public void onClick(DialogInterface dialog, int which) {
		        	  dialog.dismiss();
		           	}
			}).show();
		}
	}
}
