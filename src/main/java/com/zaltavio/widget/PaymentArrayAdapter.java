/*
 * Shows each payable in a list row as its description text. getView inflates the given layout only
 * when no recycled view is passed in. It then looks up the row's payment_text view and sets it
 * from the payable at that position.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.api.v2.model.RestPayable;

import java.text.NumberFormat;
import java.util.List;

public class PaymentArrayAdapter extends ArrayAdapter<RestPayable> {
    
    private static final double MIN_PAYMENT_AMOUNT = 10.01;
    
    private Context           context;
    /**
     * The same list passed to the ArrayAdapter constructor; getView reads payables from it by
     * position.
     */
    private List<RestPayable> payments;
    private int               textViewResourceId;

    public PaymentArrayAdapter(Context context, int textViewResourceId, List<RestPayable> payments) {
        super(context, textViewResourceId, payments);
        this.context = context;
        this.payments = payments;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
    	numberFormat.setMaximumFractionDigits(2);
        
        RestPayable payment = payments.get(position);

        // Recycled rows are reused as they are, and only their text is overwritten below.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this.textViewResourceId, null);
        }

        // Looked up on every bind, since no holder is cached in the row's tag.
        TextView paymentText = (TextView) rowView.findViewById(R.id.payment_text);
        paymentText.setText(payment.paymentDescription);

        return rowView;
    }
}
