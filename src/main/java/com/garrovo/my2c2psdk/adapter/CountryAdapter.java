/*
 * Supplies the rows of a country picker, each showing a country's name and a flag drawable found
 * by its code, with the row whose code equals the selected code given a grey background. Rows are
 * recycled without a holder, so their child views are looked up again on every call.
 */
package com.garrovo.my2c2psdk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.model.Country;

import java.util.ArrayList;

/**
 * Adapter for country selection screen
 *
 */
public final class CountryAdapter extends BaseAdapter {
	private ArrayList<Country> countryList;
	private LayoutInflater inflater;
	private Context mContext;
	private String selectedCode;

	/**
	 * selectedCode must not be null, since getView compares it with equals against each country's
	 * code.
	 */
	public CountryAdapter(Context context, ArrayList<Country> list, String selectedCode) {
		countryList = list;
		mContext = context;
		this.selectedCode = selectedCode;
	}



	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_my2c2p_country, parent, false);
		}

		LinearLayout llRow = (LinearLayout) convertView.findViewById(R.id.ll_row);
		TextView tvCountry = (TextView) convertView.findViewById(R.id.tv_country);
		ImageView ivFlag = (ImageView) convertView.findViewById(R.id.iv_flag);

		// The background is reset to transparent first because a recycled row may still be grey
		// from the selected country.
		llRow.setBackgroundColor(ContextCompat.getColor(mContext,android.R.color.transparent));
		Country country = countryList.get(position);
		tvCountry.setText(country.getName());
		// The flag is looked up by country code. A null result clears a recycled row's old flag.
		Drawable drawable = BankAdapter.PaymentHelper.getDrawableByName(mContext,country.getCode());
		if (drawable != null) {
			ivFlag.setImageDrawable(drawable);
		} else {
			ivFlag.setImageDrawable(null);
		}
		if (selectedCode.equals(country.getCode())) {
			llRow.setBackgroundColor(ContextCompat.getColor(mContext,R.color.my2c2psdk_grey));
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return countryList != null ? countryList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the Country, so callers read the country from
		// their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
