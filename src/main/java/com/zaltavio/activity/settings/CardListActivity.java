/*
 * Lists the user's cards on file and lets them set one as primary or delete it. onResume shows the
 * shared progress dialog and starts LoadCardsAsyncTask, whose success switches between the empty
 * view and the card ListView and binds a new CardArrayAdapter to the fetched list. Tapping a row
 * looks up the card at that position in cards and offers two options, then asks for confirmation
 * before starting PrimaryCardAsyncTask or DeleteCardAsyncTask; each of these reloads the list on
 * success. The activity and its inner tasks share the dialog, client, context and cards fields.
 */
package com.zaltavio.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestCard;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.CardArrayAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardListActivity extends MoglFragmentActivity {

	/**
	 * The index of each entry is the item value onClick switches on: 0 sets the card as primary
	 * and 1 deletes it.
	 */
	private static final CharSequence[] CARD_OPTION_ITEMS = {"Set as Primary", "Delete Card"};
	/**
	 * Replaced, not mutated, on each successful non-empty load; row clicks index into it, so it
	 * must be the same list the adapter was built on for positions to match rows.
	 */
	private ArrayList<RestCard> cards = new ArrayList<RestCard>();
	private CardArrayAdapter arrayAdapter;
	private Context context;
	private View emptyListView;
	private ListView lvCards;
	/**
	 * Created in the first onResume, before any row can be tapped, so the tasks that show or
	 * dismiss it find it already set.
	 */
	private ProgressDialog dialog;
	private ExtendedMoglClient client;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_list_layout);
		client = (ExtendedMoglClient)MOGLService.getClient();
		context = this;
		this.emptyListView = findViewById(R.id.empty_list);
		this.lvCards = (ListView)findViewById(R.id.lvCards);
		this.lvCards.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// position comes from the adapter built on this same list, so it picks the card in
				// the tapped row.
				final RestCard card = cards.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(context, ProgressDialog.THEME_HOLO_LIGHT);
				builder.setTitle("Card Ending in " + card.last4)
				.setItems(CARD_OPTION_ITEMS, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The options dialog is closed first, and then a separate confirmation
						// dialog is built for the chosen item.
						dialog.cancel();
						AlertDialog.Builder builder = new AlertDialog.Builder(context, ProgressDialog.THEME_HOLO_LIGHT);
						switch (item) {
							case 0: // Set as primary card
								builder.setTitle("Set primary card");
								builder.setMessage("Are you sure you you want to receive payments on the card ending in " + card.last4 + "?")
								.setCancelable(false)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										// Only the card id is sent; the success handler reads the
										// card type from the card the server returns.
										new PrimaryCardAsyncTask(card.id).execute();
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
								break;
							case 1: // Delete card
								builder.setTitle("Delete Card");
								builder.setMessage("Once you delete this card it can only be added back to this account," +
										" it cannot be moved to another account. Are you sure you want to delete the card ending in " + card.last4 + "?")
								.setCancelable(false)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										// cardType is captured here because the delete request
										// returns only a Boolean, so the task carries the type for
										// its success handler.
										new DeleteCardAsyncTask(card.id, card.cardType.toString()).execute();
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
							default:
								break;
						}
					}
				}).show();
			}
		});
		trackPageView("Cards On File");
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// One progress dialog, made on the first resume, is shown on every resume. Each load
		// task's always() dismisses it.
		if (dialog == null) {
			dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("Loading...");
		}
		dialog.show();
		// Runs on every resume, so coming back from AddCardActivity fetches the list again and
		// shows a newly added card.
		new LoadCardsAsyncTask().execute(); // get cards from API
	}
	
	/**
	 * Opens AddCardActivity; the list picks up the new card when onResume reloads on return.
	 */
	public void addCardClickHandler(View V){
		Intent intent = new Intent(this, AddCardActivity.class);
		startActivity(intent);
	}	
	
	/**
	 * Deletes one card by id, showing the shared progress dialog while it runs and reloading the
	 * list on success.
	 */
	private class DeleteCardAsyncTask extends ClientTask<Boolean>{
		int cardId = 0;
		String cardType;
		
		DeleteCardAsyncTask(int cardId, String cardType){
			this.cardId = cardId;
			this.cardType = cardType;
		}
		
		public void always(){
			// Dismisses without checking, unlike LoadCardsAsyncTask.always, which first checks
			// isShowing.
			dialog.dismiss();
		}
		
		protected void onPreExecute(){
			dialog.show();
		}
		
		@Override
		public RestResponse<Boolean> doInBackground(){
			return client.cardDelete(cardId);
		}
		
	    @Override
	    public void success(Boolean response){
			Toast.makeText(context, "Deleted card successfully.", Toast.LENGTH_SHORT).show();
			try {
				JSONObject props = new JSONObject();
				props.put("Action Type", "Deleted");
				props.put("Card Type", cardType);
				props.put("Card Scanned", "NO");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This reload shows no dialog, because LoadCardsAsyncTask.onPreExecute is empty and
			// only onResume shows it.
			new LoadCardsAsyncTask().execute();
		}
		
		@Override
		public void fail(RestMeta meta){
			Toast.makeText(context, "Couldn't delete this card at this time.", Toast.LENGTH_SHORT).show();
		} 
	}
	
	/**
	 * Marks one card as primary; unlike deletion, it neither shows nor dismisses the progress
	 * dialog itself.
	 */
	private class PrimaryCardAsyncTask extends ClientTask<RestCard>{
		int cardId = 0;
		
		PrimaryCardAsyncTask(int cardId){
			this.cardId = cardId;
		}
		
	    @Override
	    public void success(RestCard response){
			Toast.makeText(context, "Primary card set successfully.", Toast.LENGTH_SHORT).show();
			try {
			JSONObject props = new JSONObject();
			props.put("Action Type", "Set Primary");
			props.put("Card Type", response.cardType.toString());
			props.put("Card Scanned", "NO");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new LoadCardsAsyncTask().execute();
		}
		
		@Override
		public void fail(RestMeta meta){
			Toast.makeText(context, "Couldn't set primary card at this time.", Toast.LENGTH_SHORT).show();
		} 
		
		@Override
		public RestResponse<RestCard> doInBackground(){
			return client.cardPrimary(cardId);
		}
	}
	
	/**
	 * Fetches every card for the user and rebuilds the list; it relies on onResume for showing the
	 * dialog.
	 */
	private class LoadCardsAsyncTask extends ClientTask<RestResults<RestCard>> {
		
		LoadCardsAsyncTask() {
		}
		
		public void always(){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute(){
		}

		@Override
		public void fail(RestMeta meta){
			String msg = "Couldn't load cards at this time.";
			// The header fragment's user tells a missing login apart from other failures; with no
			// header fragment the generic message stays.
			HeaderFragment headerFrag = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.header);
			/** If the HEADER FRAGMENT is not null and the USER is not logged in,
			 *  it means the user is not logged in and they need to log in
			 */
			if(headerFrag != null){
				if(headerFrag.getUser() == null){
					msg = "Couldn't load cards -- are you logged in?";
				}
			}
			// The list is hidden on failure even if cards from an earlier load were showing.
			lvCards.setVisibility(ListView.GONE);
			emptyListView.setVisibility(View.VISIBLE);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public RestResponse<RestResults<RestCard>> doInBackground(){
			return client.cardsList();
		}
		
		@Override
		public void success(RestResults<RestCard> response){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			// Goes by hits rather than the size of results; with zero hits the old cards and
			// adapter stay as they were, only hidden.
			if (response.hits == 0){
				lvCards.setVisibility(ListView.GONE);
				emptyListView.setVisibility(View.VISIBLE);
			}
			else{
				emptyListView.setVisibility(View.GONE);
				lvCards.setVisibility(ListView.VISIBLE);
				// The cast needs response.results to be an ArrayList at run time; a fresh adapter
				// is made on each load rather than updating the old one.
				cards = (ArrayList<RestCard>)response.results;
				arrayAdapter = new CardArrayAdapter(context, R.layout.card_row_layout, cards);
				lvCards.setAdapter(arrayAdapter);
			}
		}
	}
}
