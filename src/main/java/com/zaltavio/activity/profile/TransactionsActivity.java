/*
 * Shows a user's cash-back transactions in a list and, when there are any, that user's total
 * cash-back. Without a "userId" extra the requests use "self". Each onResume starts
 * LoadTransactionsAsyncTask: it registers itself in an activity field so onDestroy can close its
 * dialog, fills TransactionArrayAdapter on success, and then starts LoadUserCashBackEarned for the
 * total. Each row stores its venue id as a tag, and the list click handler reads that tag to open
 * BusinessProfileActivity.
 */
package com.zaltavio.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestTransaction;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for viewing the detailed list of transactions for a
 * respective user
 */
public class TransactionsActivity extends MoglFragmentActivity {

    private ExtendedMoglClient client;
    private Context context;
    /**
     * The load that started most recently, set in its own onPreExecute; null until the first load
     * begins.
     */
    private LoadTransactionsAsyncTask loadTransactionsAsyncTask;
    private ListView listView;
    private TextView tvCashBackEarned;
    private TextView tvTransactionsNoResults;
    private TransactionArrayAdapter arrayAdapter;
    /**
     * Null when the intent has no "userId" extra, in which case the requests use "self".
     */
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tx_list_layout);

        if(this.getIntent().hasExtra("userId"))
            this.userId = getIntent().getExtras().getString("userId");

        context = this;

        client = (ExtendedMoglClient) MOGLService.getClient();
        listView = (ListView) findViewById(R.id.tx_list);
        tvCashBackEarned = (TextView) findViewById(R.id.tvCashBackEarned);
        tvTransactionsNoResults = (TextView) findViewById(R.id.tvTransactionsNoResults);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
                Intent intent = new Intent(context, BusinessProfileActivity.class);
                // The venue id comes from the tag that getView put on the tx_bname view of the
                // clicked row.
                String businessId = container.findViewById(R.id.tx_bname).getTag().toString();
                intent.putExtra("businessId", businessId);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The load runs on every resume, so returning from a business profile reloads the list and
        // shows the dialog again.
        if (userId != null) {
            new LoadTransactionsAsyncTask(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            trackPageView("Cash-Back");
        }
        else {
            new LoadTransactionsAsyncTask("self").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            trackPageView("My Cash-Back");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running closes its dialog with the screen, so the window does not outlive it.
        if (loadTransactionsAsyncTask != null)
            loadTransactionsAsyncTask.dialog.dismiss();
    }

    /*
     * Custom adapter for displaying an array of RestTransaction objects.
     */
    public class TransactionArrayAdapter extends ArrayAdapter<RestTransaction> {

        private Context context;
        /**
         * The adapter reads rows from this same list by position in getView.
         */
        private List<RestTransaction> transactions;
        private int textViewResourceId;

        public TransactionArrayAdapter(Context context, int textViewResourceId, List<RestTransaction> data) {
            super(context, textViewResourceId, data);
            this.context = context;
            this.transactions = data;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows keep their view holder in the row tag, so findViewById runs only when
            // a row is inflated.
            View row = convertView;
            TransactionViewHolder viewHolder = null;

            final RestTransaction transaction = transactions.get(position);

            if (row == null) {
                viewHolder = new TransactionViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflating with a null parent uses the row layout passed to the constructor.
                row = inflater.inflate(textViewResourceId, null);

                viewHolder.rlTxRowContainer = (RelativeLayout) row.findViewById(R.id.rlTxRowContainer);
                viewHolder.imgTxLogo = (ImageView) row.findViewById(R.id.imgTxLogo);
                viewHolder.txDate = (TextView) row.findViewById(R.id.tx_date);
                viewHolder.txBiz = (TextView) row.findViewById(R.id.tx_bname);
                viewHolder.txAmount = (TextView) row.findViewById(R.id.tx_cashback);
                row.setTag(viewHolder);

            } else {
                viewHolder = (TransactionViewHolder) row.getTag();
            }

            // The click listener in onCreate reads this tag to build the business profile intent.
            viewHolder.txBiz.setTag(transaction.venue.id.toString());

            //Threading for downloading and displaying images
            try {

                // The thumbnail URL is stored as the ImageView tag and read back as the download
                // argument; a null venue or URL throws and goes to the catch.
                viewHolder.imgTxLogo.setTag(transaction.venue.thumbnailUrl.toString());
                final DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(
                        viewHolder.imgTxLogo, true);
                imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        viewHolder.imgTxLogo.getTag().toString());
            } catch (Exception e) {
                // A venue without a thumbnail shows no logo: neither the one this recycled row
                // held nor the one its earlier venue's download, still running, would paint.
                viewHolder.imgTxLogo.setTag("");
                viewHolder.imgTxLogo.setImageDrawable(null);
                Log.e("MOGL", "Error downloading image.");
            }

            // The date is shown as the full month name, a two-digit day, a comma and a four-digit
            // year.
            viewHolder.txDate.setText(DateFormat.format("MMMM", transaction.dateOfTransaction) + " "
                    + DateFormat.format("dd", transaction.dateOfTransaction) + ", "
                    + DateFormat.format("yyyy", transaction.dateOfTransaction));

            viewHolder.txBiz.setText(transaction.venue.name);
            // Uses the currency format of the default locale; for example, 1.5 shows as "$1.50" in
            // a US locale.
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            viewHolder.txAmount.setText(formatter.format(transaction.cashbackAmount));

            return row;
        }

        protected class TransactionViewHolder {
            RelativeLayout rlTxRowContainer;
            ImageView imgTxLogo;
            TextView txDate;
            TextView txBiz;
            TextView txAmount;
        }
    }

    /**
     * Loads the user's summary and writes its totalCashback, formatted as currency, into
     * tvCashBackEarned.
     */
    private class LoadUserCashBackEarned extends ClientTask<RestUserTxSummary>{
        private String userId;

        public LoadUserCashBackEarned(String userId){
            this.userId = userId;
        }

        @Override
        public void success(RestUserTxSummary result) {
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            tvCashBackEarned.setText(formatter.format(result.totalCashback));
        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(context, "Couldn't load Cash-Back Earned", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestUserTxSummary> doInBackground() {
            // Any id containing "self" is sent as the literal "self"; for example, "self" stays
            // "self" and "u42" is sent as given.
            if(!userId.contains("self"))
                return client.userSummary(userId);
            else
                return client.userSummary("self");
        }

    }

    /*
     *  Async task used for loading the transactions of a user
     */
    private class LoadTransactionsAsyncTask extends ClientTask<RestResults<RestTransaction>> {
        private String userId;
        /**
         * Created in onPreExecute; always and the activity's onDestroy both dismiss it.
         */
        private ProgressDialog dialog;

        public LoadTransactionsAsyncTask(String userId){
            this.userId = userId;
        }

        @Override
        public void always() {
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // The task registers itself before showing its dialog, so onDestroy can close that
            // dialog if the screen goes away during the load.
            loadTransactionsAsyncTask = this;
            dialog = new ProgressDialog(TransactionsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        public void success(RestResults<RestTransaction> result) {
            // Zero hits shows the no-results text and hides the list. The cash-back total is then
            // never loaded, so its label keeps whatever the layout gives it.
            if(result.hits == 0){
                tvTransactionsNoResults.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            else{
                // The results list is cast to a raw ArrayList and used as the adapter's backing
                // list.
                arrayAdapter = new TransactionArrayAdapter(context, R.layout.tx_row_layout, (ArrayList) result.results);

                listView.setAdapter(arrayAdapter);
                // sync user cash back earned
                if(!userId.contains("self"))
                    new LoadUserCashBackEarned(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                else
                    new LoadUserCashBackEarned("self").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }

        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(TransactionsActivity.this, "Couldn't load Transaction data", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestResults<RestTransaction>> doInBackground() {
            // Uses the same "self" rule as LoadUserCashBackEarned, so both requests always target
            // the same user.
            if(!userId.contains("self"))
                return client.userTransactions(userId);
            else
                return client.userTransactions("self");
        }
    }
}
