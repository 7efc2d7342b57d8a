/*
 * Supplies rows for a list of counter agents, one row per Agent, each showing the agent's name and
 * an icon taken from its image URL. Rows are inflated once and then recycled, with their title and
 * icon views cached in a ViewHolder stored as the row's tag.
 */
package com.garrovo.my2c2psdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.model.Agent;
import com.garrovo.my2c2psdk.utils.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter for counter agent listing
 */
public final class AgentAdapter extends BaseAdapter {
    private ArrayList<Agent> agents;
    private Context mContext;

    /**
     * Keeps the caller's list itself rather than a copy, so it must not be null, and later changes
     * to it are read by the next getCount and getView calls.
     */
    public AgentAdapter(Context context, ArrayList<Agent> list) {
        agents = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return agents.size();
    }

    @Override
    public Object getItem(int position) {
        return agents.get(position);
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
            convertView = mInflater.inflate(R.layout.row_my2c2p_payment_counter_agent_options, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_payment_agent_option_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.tv_payment_agent_option_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(agents.get(position).getName());
        // The agent's URL and this row's icon view are handed to ImageLoader on every call, so a
        // recycled row is pointed at the image of the agent now at its position.
        ImageLoader.getInstance(mContext).loadImage(agents.get(position).getImageUrl(), holder.icon);
        return convertView;
    }
    public final class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
