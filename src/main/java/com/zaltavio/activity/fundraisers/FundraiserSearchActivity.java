/*
 * Searches fundraisers and shows one page of results at a time. onCreate runs a search with no
 * term at page 0. The keyboard Search action and the search button run the typed term from page 0,
 * and loadMoreFundraisers moves on to the next page. Every search task writes its page into the
 * activity's pageCount, shows a non-cancelable progress dialog, and fetches results starting at
 * page × the default page size. Each returned page replaces the list adapter, so only the latest
 * page is listed. Zero hits show a "No Results Found" dialog instead.
 */
package com.zaltavio.activity.fundraisers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestFundraiser;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.service.Constants;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.adapters.FundraiserSearchListAdapter;
import com.zaltavio.widget.MoglFontEditText;

import java.util.ArrayList;

public class FundraiserSearchActivity extends MoglFragmentActivity {

	private ExtendedMoglClient client;
	private MoglFontEditText editTextSearchBox;
	private ImageButton searchButton;
	ProgressDialog pDialog;
	private Button loadMoreButton;
	protected ListView listView;
	private FundraiserSearchListAdapter listAdapter;
	private ArrayList<RestFundraiser> fundraiserResultsList;
	/**
	 * The current results page, zero-based. Each search task's constructor overwrites it, and
	 * loadMoreFundraisers increments it.
	 */
	private Integer pageCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		client = (ExtendedMoglClient) MOGLService.getClient();
		setContentView(R.layout.fundraiser_search_page_layout);
		fundraiserResultsList = new ArrayList<RestFundraiser>();

		searchButton = (ImageButton) findViewById(R.id.fundraiserSearchButton);
		listView = (ListView) findViewById(R.id.fundraiserSearchResultsListView);
		// A null term is not kept by the task, so this first load runs with its empty default
		// term.
		new FundraiserSearchAsyncTask(null, pageCount, null, this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);

		editTextSearchBox = (MoglFontEditText) findViewById(R.id.etFundraiserSearch);
		editTextSearchBox
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returns true only for the Search action, so the editor applies its
						// default handling to every other action.
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager inputManager = (InputMethodManager) FundraiserSearchActivity.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(
									FundraiserSearchActivity.this
											.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							// Passing offset 0 resets pageCount, so a later load-more asks for
							// page 1 of this new term.
							new FundraiserSearchAsyncTask(editTextSearchBox
									.getText().toString(), 0, null,
									FundraiserSearchActivity.this)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											(Void[]) null);

							handled = true;
						}
						return handled;

					}
				});
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty box, the button shows a prompt instead of searching.
				if (editTextSearchBox.getText().length() <= 0
						&& editTextSearchBox.getText().length() <= 0) {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							FundraiserSearchActivity.this,
							AlertDialog.THEME_HOLO_LIGHT);
					alertDialogBuilder
							.setMessage("Please enter a search term")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();

				} else {
					InputMethodManager inputManager = (InputMethodManager) FundraiserSearchActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							FundraiserSearchActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					new FundraiserSearchAsyncTask(editTextSearchBox.getText()
							.toString(), 0, null,
							FundraiserSearchActivity.this).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

				}
			}
		});

	}

	private class FundraiserSearchAsyncTask extends
			ClientTask<RestResults<RestFundraiser>> {
		View footer;

		String searchTerm = new String("");
		Integer offset = 0;
		Integer numResults = Constants.SEARCH_DEFAULT_NUM_RESULTS;
		Context context;
		RestResults<RestFundraiser> response = new RestResults<RestFundraiser>();

		/**
		 * context must be a FundraiserSearchActivity or the cast fails. Every new task sets the
		 * activity's page count to the page it asks for.
		 */
		FundraiserSearchAsyncTask(String searchTerm, Integer offset,
				Integer numResults, Context context) {
			this.context = context;
			FundraiserSearchActivity activity = (FundraiserSearchActivity) context;
			activity.setPageCount(offset);

			// A term of one character, such as "a", is dropped and the search runs with the empty
			// default term.
			if (searchTerm != null && searchTerm.length() > 1) {
				this.searchTerm = searchTerm;
			}

			// A null or non-positive offset leaves the default page 0.
			if (offset != null && offset > 0) {
				this.offset = offset;
			}

			// A result count is accepted only from 1 to 99 and only when it differs from the
			// default; every caller here passes null, so the default size is always used.
			if (numResults != null && numResults > 0 && numResults < 100) {
				if (numResults != Constants.SEARCH_DEFAULT_NUM_RESULTS) {
					this.numResults = numResults;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog lives in the activity field pDialog, and both success and fail dismiss it
			// through that field.
			pDialog = new ProgressDialog(FundraiserSearchActivity.this);
			pDialog.setMessage("Loading...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();

		}

		public void success(RestResults<RestFundraiser> response) {

			pDialog.dismiss();
			// When hits is positive but the results list is empty, the dialog is dismissed and the
			// list is left as it was.
			if (response.hits > 0) {
				if (!response.results.isEmpty()) {

					if (listView.getFooterViewsCount() == 0
							&& response.results.size() >= Constants.SEARCH_DEFAULT_NUM_RESULTS) {

					}
					if ((listView.getFooterViewsCount() > 0 && response.results
							.size() < Constants.SEARCH_DEFAULT_NUM_RESULTS)) {

					}

					// A fresh adapter over only this response's results replaces the previous one,
					// so earlier pages disappear from the list.
					FundraiserSearchListAdapter adapter = new FundraiserSearchListAdapter(
							context,
							R.layout.fundraiser_search_results_item_layout,
							FundraiserSearchActivity.this, response.results);

					listView.setAdapter(adapter);

					if (offset > 1) {
						adapter.notifyDataSetChanged();
					}

				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("No Results Found");

				builder.setCancelable(true);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			}
		}

		@Override
		public void always() {
			super.always();
		}

		@Override
		public RestResponse<RestResults<RestFundraiser>> doInBackground() {
			// The page number becomes an item offset; with a page size of N, page 2 starts at item
			// 2N.
			int trueOffset = Constants.SEARCH_DEFAULT_NUM_RESULTS * offset;
			return client.doFundraiserSearch(searchTerm, trueOffset, numResults);
		}

		@Override
		public void fail(RestMeta meta) {
			pDialog.dismiss();
			Toast.makeText(context, "Could't load Fundraiser data",
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Increments pageCount before building the task, and the task's constructor then writes the
	 * same value back. The current box text is used, so editing the box between pages changes the
	 * term being paged.
	 */
	public void loadMoreFundraisers(View v) {
		pageCount++;
		new FundraiserSearchAsyncTask(editTextSearchBox.getText().toString(),
				pageCount, null, this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

	}

	public Integer getPageCount() {
		return pageCount;
	}

	/**
	 * Called by every search task's constructor with the page that task requests.
	 */
	public void setPageCount(Integer pageCount) {
		this.pageCount = pageCount;
	}

}
