package com.garrovo.my2c2psdk.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

//A custom progress dialog class to set font 

public class ProgressDialogEx extends ProgressDialog {

	public ProgressDialogEx(Context context) {
		super(context);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate builds the dialog views. Fonts are overridden after that, and only when a
        // message view exists.
        super.onCreate(savedInstanceState);

        // check that view you're looking for exists
        if (findViewById(android.R.id.message) != null) {
        	FontUtils.init(getContext()); //Init fonts
        	FontUtils.overrideFonts(getContext(), findViewById(android.R.id.content));
        }
    }
}
