/*
 * Supplies rows for a list of payment types, each showing the type's icon and title plus a
 * next-arrow image. Rows are inflated once and recycled through a ViewHolder kept in the row's
 * tag, and every call sets the icon, title and arrow again so a recycled row keeps nothing from
 * the type it showed before.
 */
package com.garrovo.my2c2psdk.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.model.PaymentTypeInfo;

import java.util.ArrayList;

/**
 * Adapter for Payment type listing
 */
public final class PaymentTypeAdapter extends BaseAdapter {
    private ArrayList<PaymentTypeInfo> paymentTypes;
    private Context mContext;

    /**
     * Keeps the caller's list itself rather than a copy; it must not be null, since getCount reads
     * its size.
     */
    public PaymentTypeAdapter(Context context, ArrayList<PaymentTypeInfo> list) {
        paymentTypes = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return paymentTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return paymentTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.row_my2c2p_payment_type, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_payment_type_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_payment_type_icon);
            holder.nextArrow = (ImageView) convertView.findViewById(R.id.iv_payment_type_next_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon is a drawable the model already holds, so no lookup by name happens here.
        holder.icon.setImageDrawable(paymentTypes.get(position).getPaymentTypeIcon());
        holder.title.setText(paymentTypes.get(position).getPaymentTypeTitle());
        try {
            // If loading the main arrow drawable throws, the compat drawable is used instead; an
            // exception from that second load is not caught.
            holder.nextArrow.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.icon_payment_next_arrow));
        }
        catch (Exception e) {
            holder.nextArrow.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.icon_payment_next_arrow_compat));
        }
        return convertView;
    }

    public final class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView nextArrow;
    }
}
