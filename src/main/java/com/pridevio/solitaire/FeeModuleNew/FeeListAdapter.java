/*
 * Backs the fee-group lists of FeeActivity_new with FeeItem groups: each row shows a group's
 * title, total and balance, one text line per item, and a pay control. Pressing pay passes the
 * group's balance, comma-joined amounts and fee ids to the listener, which has to be set with
 * setListener before any row is clicked.
 */
package com.pridevio.solitaire.FeeModuleNew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridevio.solitaire.R;
import com.pridevio.solitaire.models.FeeItem;

import java.util.ArrayList;

/** The fee groups of FeeActivity_new: each group's total, balance and items, and its pay control. */
public class FeeListAdapter extends BaseAdapter {

    public interface FeeAdapterListener {
        /**
         * Called with the group's position and its balance as amt; academic_year is always "" and
         * the group title fills both term and month_name.
         */
        void startOnlinePayment(int pos, String amt, String amounts, String academic_year, String term, String month_name, String fee_dts_ids);
    }

    private final Context context;
    private final ArrayList<FeeItem> groups;
    private FeeAdapterListener listener;

    public FeeListAdapter(Context context, ArrayList<FeeItem> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setListener(FeeAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public FeeItem getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so everything below is set again on each call, including the item
        // views and the click listener that captures this position's group.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_fee_group, parent, false);
        final FeeItem group = groups.get(position);
        ((TextView) row.findViewById(R.id.group_title)).setText(group.getTitle());
        ((TextView) row.findViewById(R.id.group_total)).setText("Total: \u20B9" + group.getTotal());
        ((TextView) row.findViewById(R.id.group_balance)).setText("Balance: \u20B9" + group.getBalance());
        LinearLayout itemsView = row.findViewById(R.id.group_items);
        // Cleared first, otherwise a recycled row would keep the previous group's item lines and
        // add these after them.
        itemsView.removeAllViews();
        for (FeeItem item : group.getItems()) {
            TextView itemView = new TextView(context);
            itemView.setText(item.getTitle() + "  " + item.getTermDate() + "  \u20B9" + item.getDueAmount());
            itemsView.addView(itemView);
        }
        View pay = row.findViewById(R.id.group_pay);
        // Shown only when the gateway status is exactly "Yes" and the balance, parsed as a whole
        // number, is above zero; a balance of "0" hides it.
        pay.setVisibility("Yes".equals(group.getGatewayStatus()) && Integer.parseInt(group.getBalance()) > 0
                ? View.VISIBLE : View.GONE);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.startOnlinePayment(position, group.getBalance(), group.getAmounts(), "",
                        group.getTitle(), group.getTitle(), group.getFeeDtsIds());
            }
        });
        return row;
    }
}
