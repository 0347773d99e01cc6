/*
 * Shows the help FAQ in a WebView with JavaScript turned off. It loads the page through an
 * AsyncTask whose background step only hands control back to the UI thread, while a spinner dialog
 * covers the load.
 */
package com.zaltavio.activity.help;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;

public class FAQActivity extends MoglFragmentActivity {
	
	private WebView faqView;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_layout);
		faqView = (WebView) findViewById(R.id.faq_view);
		faqView.getSettings().setJavaScriptEnabled(false);
		// Runs on the thread pool executor so this task does not queue behind other AsyncTasks on
		// the default serial executor.
		new LoadFAQAsyncTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	public class LoadFAQAsyncTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FAQActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// WebView calls belong on the UI thread: onProgressUpdate loads the page.
				publishProgress();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			faqView.loadUrl("http://help.app.example");
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs as soon as doInBackground returns, which can be before the WebView has finished
			// the page, because loadUrl does not block.
			progressDialog.dismiss();
		}
	}

}
