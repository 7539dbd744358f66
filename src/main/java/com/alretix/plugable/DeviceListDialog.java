/*
 * Shows a dialog whose content is inflated from a layout resource id in dialogID and whose title
 * is dialogTitle. Callers set both fields before show(), and both are saved and restored so a
 * recreated fragment shows the same layout and title.
 */
package com.alretix.plugable;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DeviceListDialog extends DialogFragment {
	/**
	 * Stays 0 unless the caller sets a layout id before show().
	 */
	protected int dialogID = 0;
	protected String dialogTitle = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment recreated after a turn of the screen gets both back from its saved state.
		if (savedInstanceState != null) {
			dialogID = savedInstanceState.getInt("dialogID");
			dialogTitle = savedInstanceState.getString("dialogTitle");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialogID", dialogID);
		outState.putString("dialogTitle", dialogTitle);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=null;
		getDialog().setTitle(dialogTitle);

		// If inflation fails, the error is logged and null is returned, leaving the dialog with a
		// title and no content.
		try{
			 v = inflater.inflate(dialogID, container, false);
		}catch(Exception e){
			Log.d("DeviceListDialog","Exception "+e);
		}
		return v;
	}
   
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	
}
