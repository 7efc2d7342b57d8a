/*
 * Shows the merchant's payment options as a list sized to fit all its rows, and tells the hosting
 * My3DSActivity which fragment to show when one is picked. When exactly one option exists, it is
 * opened straight from onCreate without waiting for a tap. The list comes from the paymentOption
 * field inherited from ThreeDSFragment, and the adapter is given that same list, so clicks index
 * the list the rows were drawn from.
 */
package com.garrovo.my2c2psdk.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.PaymentTypeAdapter;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.PaymentTypeInfo;

import java.util.ArrayList;

public final class PaymentTypeFragment extends ThreeDSFragment implements AdapterView.OnItemClickListener {
    private PaymentTypeAdapter adapter;
    private ListView listView;
    private ArrayList<PaymentTypeInfo> mPaymentTypeInfoList = new ArrayList<>();

    private Button cancelButton;
    private TextView titleTextView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When merchantInfo is null, the fragment keeps this emptied list and shows no rows.
        mPaymentTypeInfoList.clear();

        if (merchantInfo != null) {
            mPaymentTypeInfoList = paymentOption.getPaymentOptionList();
            // With a single option, the choice is made here and its fragment is shown at once.
            if (mPaymentTypeInfoList.size() == 1) {
                ((My3DSActivity) getActivity()).showFragment(mPaymentTypeInfoList.get(0).getFragment());
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my2c2p_payment_type, container, false);

        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new PaymentTypeAdapter(getActivity(), mPaymentTypeInfoList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        // The layout's cancel button is hidden on this screen.
        cancelButton.setVisibility(View.GONE);

        titleTextView = (TextView) view.findViewById(R.id.tv_fragment_title);
        titleTextView.setText(getResources().getString(R.string.my2c2pSDK_payment_type_select));

        if (listView == null) return view;

        // calculate height of listview
        int totalHeight = 0;
        for (int i = 0; i < mPaymentTypeInfoList.size(); i++) {
            // Each row counts as 60dp converted to pixels, so at density 3.0 three rows give 540px
            // before dividers.
            totalHeight += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources().getDisplayMetrics());
        }

        // Resize the listview to the sum of all the item views (item view height = 60dp) plus the dividers
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows, so n rows get n - 1 dividers. With 3
        // rows and a 2px divider the height is 360 + 4 = 364px; no rows give 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, mPaymentTypeInfoList.size() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

        return view;
    }

    // this method will decide which fragment should be show to user
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty list makes the activity move on with navigateNext instead of showing an
        // option's fragment.
        if (mPaymentTypeInfoList.size() != 0) {
            listView.setScrollbarFadingEnabled(true);
            ((My3DSActivity) getActivity()).showFragment(mPaymentTypeInfoList.get(position).getFragment());
        } else {
            ((My3DSActivity) getActivity()).navigateNext();
        }
    }
}
