/*
 * Loads the user's payments once, when the screen is created, and shows them in a list through
 * PaymentArrayAdapter, or shows a no-results message when the list comes back empty. A
 * ProgressDialog appears before the request and is closed in always(). A failed request only shows
 * a toast, leaving the list as laid out.
 */
package com.zaltavio.activity.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestPayable;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.PaymentArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class PaymentsListActivity extends MoglFragmentActivity {

  private TextView tvNoResults;

  private ListView lvPayments;

  private Context context;
  private ExtendedMoglClient client;

  /**
   * Starts empty and is replaced by the server's list in success.
   */
  private List<RestPayable> payments;
  private PaymentArrayAdapter arrayAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payment_list_layout);
    this.context = this;
    this.tvNoResults = (TextView) findViewById(R.id.tvNoResults);
    this.lvPayments = (ListView) findViewById(R.id.lvPayments);
    this.payments = new ArrayList<RestPayable>();
    this.client = (ExtendedMoglClient)MOGLService.getClient();
    // The load runs only in onCreate, so returning to the screen does not refresh the payments.
    new LoadPaymentsAsyncTask().execute();
    trackPageView("Payments");
  }

  private class LoadPaymentsAsyncTask extends ClientTask<RestResults<RestPayable>> {
    ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
        // The dialog keeps ProgressDialog's default cancelable setting, so the back key can close
        // it before the load ends.
        dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("Loading...");
        dialog.show();
    }

    @Override
    public void success(RestResults<RestPayable> response) {
      payments = response.results;
      // When the list is empty, the no-results text is shown and the ListView hidden, and no
      // adapter is created.
      if (payments.size() > 0) {
        arrayAdapter = new PaymentArrayAdapter(context,
            R.layout.payment_row_layout, payments);
        lvPayments.setAdapter(arrayAdapter);
      } else {
        tvNoResults.setVisibility(View.VISIBLE);
        lvPayments.setVisibility(View.GONE);
      }

    }

    @Override
    public void fail(RestMeta meta) {
      Toast.makeText(context, "Couldn't retrieve Payment info.",
          Toast.LENGTH_SHORT).show();
    }

    @Override
    public RestResponse<RestResults<RestPayable>> doInBackground() {
      return client.userPayments();
    }

    @Override
    public void always() {
      // Closes the dialog opened in onPreExecute.
      dialog.dismiss();
    }

  }

}
