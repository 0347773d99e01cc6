/*
 * Shows the FAQ page in a fragment's WebView with JavaScript turned off. Each resume starts a task
 * that opens a spinner, starts the page load on the UI thread, waits a second in the background
 * and then closes the spinner. The task records itself in loadFAQAsyncTask so that onDestroy can
 * reach its dialog.
 */
package com.zaltavio.activity.help;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaltavio.R;

public class FAQFragment extends Fragment {
	
	private WebView faqView;
	private LoadFAQAsyncTask loadFAQAsyncTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faq_layout, null);
		faqView = (WebView) view.findViewById(R.id.faq_view);
		faqView.getSettings().setJavaScriptEnabled(false);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new task starts on every resume and replaces the one held in loadFAQAsyncTask.
		new LoadFAQAsyncTask().execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A load still running closes its dialog with the screen, so the window does not outlive it.
		if (loadFAQAsyncTask != null)
			loadFAQAsyncTask.dialog.dismiss();
	}
	
	private class LoadFAQAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			loadFAQAsyncTask = this;
			dialog = android.app.ProgressDialog.show(getActivity(), "", "Loading...");
			faqView.loadUrl("https://www.app.example/st/faq.ajax");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The wait is fixed at one second, and the dialog closes after it whether or not
				// the page has finished loading.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
		}
	}

}
