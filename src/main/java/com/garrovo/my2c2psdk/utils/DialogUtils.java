package com.garrovo.my2c2psdk.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.fragments.ProgressDialogFragment;

//Standard functions for generating dialogs

public class DialogUtils {

	//Display a progress dialog box
	public static void showProgressDialog(final FragmentActivity activity,final String message) {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one. The show is posted and runs after the current message finishes.
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
	            // Prevent UI operation when the hosting activity is finishing
	            if (activity.isFinishing()) {
	                return;
	            }
	        	
				ProgressDialogFragment progress = ProgressDialogFragment.newInstance(message);
				// This tag must stay identical to the one hideProgressDialog looks up, or the
				// dialog can no longer be dismissed.
				progress.show(activity.getSupportFragmentManager(), DialogUtils.class.getName() + ":progress");
			}
		});
    }
	
    //Remove a progress dialog box
    public static void hideProgressDialog(final FragmentActivity activity){
    	Handler h = new Handler();
		// Posting through the same Looper means a hide runs after a show that was posted earlier.
		h.post(new Runnable() {
			@Override
			public void run() {
	            // Prevent UI operation when the hosting activity is finishing
	            if (activity.isFinishing()) {
	                return;
	            }
	            
		        // A show posted just before has only scheduled its commit; run it so its fragment
		        // is found. If nothing is shown under the tag, this does nothing. Only a
		        // DialogFragment is dismissed.
		        activity.getSupportFragmentManager().executePendingTransactions();
		        Fragment progressFrag = activity.getSupportFragmentManager().findFragmentByTag(DialogUtils.class.getName() + ":progress");
		        if (progressFrag != null) {
		            if (progressFrag instanceof DialogFragment) {
		            	((DialogFragment) progressFrag).dismiss();
		            }
		        }
			}
		});
    }
    
    //Return a ProgressDialog instance
    public static ProgressDialog getProgressDialog(FragmentActivity activity){
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getResources().getString(R.string.my2c2pSDK_processing));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Neither the back key nor an outside touch closes it, so the caller must dismiss it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        return progress;
    }
    
    //Display a toast message
    public static void showToast(Context context, String message){
    	
    	FontUtils.init(context); //Intialize fonts
    	
        TextView tv = new TextView(context);
        try{
        // If the platform toast frame cannot be loaded, a plain black background is used instead.
        tv.setBackground(ContextCompat.getDrawable(context, android.R.drawable.toast_frame));
        }catch (Exception ex){
        	tv.setBackgroundColor(ContextCompat.getColor(context,R.color.my2c2psdk_black));
        }
        tv.setText(message);
        tv.setTypeface(FontUtils.getTypeFace(context,0));
        tv.setTextColor(ContextCompat.getColor(context, R.color.my2c2psdk_white));

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(tv);
        // The toast is centred on screen, not at the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    //Display an alert dialog
    public static void showDialog(Context context, String message){
        
    	FontUtils.init(context); //Intialize fonts
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.my2c2pSDK_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
       AlertDialog dialog =  builder.create();
       dialog.show();
        
       	// Fonts are overridden only after show(), because the dialog's views are built when it is
       	// first shown.
       	FontUtils.overrideFonts(context, dialog.findViewById(android.R.id.content));
    }
}
