/*
 * A dialog with no title bar that shows the dialog_my2c2p_cvv layout and dismisses itself when its
 * btn_close button is tapped; it holds no state beyond that button.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.garrovo.my2c2psdk.R;

public final class CvvDialog extends Dialog {
	private Button closeButton;
	
	public CvvDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_my2c2p_cvv);
		closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
}
