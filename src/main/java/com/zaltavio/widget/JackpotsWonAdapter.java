/*
 * Binds each jackpot-win record into a list row showing the business logo, name, ordinal place,
 * month and year, and a currency-formatted amount. getView inflates the row layout only when no
 * recycled view is passed in. It caches the child views in a holder stored as the row's tag, then
 * fills them from the record at that position. The logo is fetched off the UI thread by a download
 * task on the shared thread pool, using the URL placed in the image view's tag.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.util.OrdinalSuffix;

import java.text.NumberFormat;
import java.util.List;

public class JackpotsWonAdapter extends ArrayAdapter<RestBusinessUserTotal> {

	/**
	 * Built once with the default locale's currency format and shared by every adapter instance.
	 */
	private static NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

	static {
		// Caps the displayed amount at two fraction digits.
		numberFormat.setMaximumFractionDigits(2);
	}

    private Context                        context;
    /**
     * The same list handed to the ArrayAdapter constructor; getView reads records from it by
     * position.
     */
    private List<RestBusinessUserTotal>    jackpotResults;
    private int                            textViewResourceId;

    public JackpotsWonAdapter(Context context, int textViewResourceId, List<RestBusinessUserTotal> jackpotResults) {
        super(context, textViewResourceId, jackpotResults);
        this.context = context;
        this.jackpotResults = jackpotResults;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        RestBusinessUserTotal jackpotResult = jackpotResults.get(position);

        JackpotsWonViewHolder viewHolder = null;

        // Inflation and view lookups run only for fresh rows; recycled rows reuse the holder
        // stored in their tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this.textViewResourceId, null);

            viewHolder = new JackpotsWonViewHolder();
            viewHolder.imgJackpotLogo = (ImageView) rowView.findViewById(R.id.imgJackpotLogo);
            viewHolder.tvJackpotBusinessName = (TextView) rowView.findViewById(R.id.tvJackpotBusinessName);
            viewHolder.tvJackpotPlace = (TextView) rowView.findViewById(R.id.tvJackpotPlace);
            viewHolder.tvJackpotMonth = (TextView) rowView.findViewById(R.id.tvJackpotMonth);
            viewHolder.tvJackpotAmount = (TextView) rowView.findViewById(R.id.tvJackpotAmount);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (JackpotsWonViewHolder) rowView.getTag();
        }

        // The business id goes on the name view's tag, replacing whatever the row's previous
        // record left there.
        viewHolder.tvJackpotBusinessName.setTag(jackpotResult.business.id.toString());
        try {
            // A null business or thumbnail URL throws here and lands in the catch, so the error is
            // logged and the row still gets its text.
            viewHolder.imgJackpotLogo.setTag(jackpotResult.business.thumbnailUrl.toString());
            DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.imgJackpotLogo, true);
            // The thread pool executor lets several rows' downloads run in parallel instead of one
            // after another.
            imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.imgJackpotLogo.getTag().toString());
        } catch (Exception e) {
            Log.e("MOGL", "Error downloading image.");
        }
        viewHolder.tvJackpotBusinessName.setText(jackpotResult.business.name);

        // Ordinal place label, e.g. rank 2 gives "2nd Place" and rank 4 "4th Place".
        viewHolder.tvJackpotPlace.setText(new OrdinalSuffix().getPlaceSuffix(jackpotResult.rank)+" Place");
        // Builds text of the form " - <full month name> <four-digit year>", meant to follow the
        // place label.
        viewHolder.tvJackpotMonth.setText(" - "+ DateFormat.format("MMMM", jackpotResult.date)+" "+DateFormat.format("yyyy", jackpotResult.date));
        viewHolder.tvJackpotAmount.setText(numberFormat.format(jackpotResult.jackpotAmount));

        return rowView;
    }

    /**
     * Holds the five child views found once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    public static class JackpotsWonViewHolder {
    	public ImageView imgJackpotLogo;
    	public TextView tvJackpotBusinessName;
    	public TextView tvJackpotPlace;
    	public TextView tvJackpotMonth;
    	public TextView tvJackpotAmount;
    }
}
