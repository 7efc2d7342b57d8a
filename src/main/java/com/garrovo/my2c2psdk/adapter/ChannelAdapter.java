/*
 * Supplies rows for a list of channels, showing only each channel's name in the installment bank
 * row layout that the bank adapters also use. The title view is found once when a row is inflated
 * and kept in a ViewHolder on the row's tag for reuse.
 */
package com.garrovo.my2c2psdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.model.Channels;

import java.util.ArrayList;

/**
 * Adapter for channel listing
 */
public final class ChannelAdapter extends BaseAdapter {

    private ArrayList<Channels> channels;
    private Context mContext;

    /**
     * Stores the caller's list without copying; a null list makes getCount fail, and later changes
     * are read by the next getCount and getView calls.
     */
    public ChannelAdapter(Context context, ArrayList<Channels> list) {
        channels = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id does not stay with a channel if the list is reordered.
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
        holder.title.setText(channels.get(position).getName());
        return convertView;
    }

    public final class ViewHolder {

        TextView title;
    }
}
