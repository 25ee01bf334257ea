/*
 * Backs the fee list of Fees_Act with single FeeItem rows, showing each row's values as the
 * strings the server sent, prefixed with labels and the rupee sign. A row's paid or due label and
 * its colour come from its status alone.
 */
package com.pridevio.solitaire.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridevio.solitaire.R;
import com.pridevio.solitaire.models.FeeItem;

import java.util.ArrayList;

/** The fee rows of Fees_Act: the fee, its total, discount, net amount and whether it is paid. */
public class FeesAdapter extends BaseAdapter {

    public interface FeesAdapterListener {
    }

    private final Context context;
    private final ArrayList<FeeItem> feeItems;
    private FeesAdapterListener listener;

    public FeesAdapter(Context context, ArrayList<FeeItem> feeItems) {
        this.context = context;
        this.feeItems = feeItems;
    }

    public void setListener(FeesAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return feeItems.size();
    }

    @Override
    public FeeItem getItem(int position) {
        return feeItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row shows no stale values because every text and the status colour are set
        // again on each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_fee, parent, false);
        FeeItem item = feeItems.get(position);
        // Only status "1" counts as paid; "2", any other value and null all show DUE.
        boolean paid = "1".equals(item.getStatus());
        ((TextView) row.findViewById(R.id.fee_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.term_date)).setText("Due date: " + item.getTermDate());
        ((TextView) row.findViewById(R.id.total_fee)).setText("Total fee: \u20B9" + item.getTotalFee());
        ((TextView) row.findViewById(R.id.discount)).setText("Discount (" + item.getDiscountPercent() + "%): \u20B9" + item.getDiscountAmount());
        ((TextView) row.findViewById(R.id.net_amount)).setText("Net amount: \u20B9" + item.getNetAmount());
        TextView status = row.findViewById(R.id.fee_status);
        status.setText(paid ? "PAID" : "DUE");
        // The colour follows the same paid flag as the label, so the two never disagree.
        status.setTextColor(paid ? Color.rgb(46, 125, 50) : Color.rgb(198, 40, 40));
        return row;
    }
}
