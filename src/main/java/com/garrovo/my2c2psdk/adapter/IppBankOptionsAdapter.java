/*
 * Supplies rows for a list of installment bank options, showing each option's bank name in the
 * installment bank row layout that the bank and channel adapters also use. A ViewHolder on each
 * row's tag keeps its title view, so recycled rows skip the lookup.
 */
package com.garrovo.my2c2psdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.model.IppBankOptions;

import java.util.ArrayList;

/**
 * Adapter for installment bank options
 */
public final class IppBankOptionsAdapter extends BaseAdapter {
    private ArrayList<IppBankOptions> bankOptions;
    private Context mContext;

    /**
     * Keeps the caller's list itself rather than a copy; it must not be null, since getCount reads
     * its size.
     */
    public IppBankOptionsAdapter(Context context, ArrayList<IppBankOptions> list) {
        bankOptions = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return bankOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return bankOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with an option if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.row_my2c2p_payment_installment_bank_options, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_payment_install_option_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(bankOptions.get(position).getBankName());
        return convertView;
    }

    public final class ViewHolder {
        TextView title;
    }
}
