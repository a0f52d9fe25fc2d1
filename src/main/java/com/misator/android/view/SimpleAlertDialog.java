/*
 * Shows a one-button alert as soon as it is constructed, with an optional title; the OK button has
 * no listener and only dismisses the dialog, and the object keeps no reference to it.
 */
package com.misator.android.view;

import android.app.AlertDialog;
import android.content.Context;

public class SimpleAlertDialog {

	public SimpleAlertDialog(Context context, int message) {
		new AlertDialog.Builder(context)
	        .setMessage(message)
	        .setNeutralButton(android.R.string.ok, null)
	        .show();
	}
	
	public SimpleAlertDialog(Context context, int title, int message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
	        .setMessage(message)
	        .setNeutralButton(android.R.string.ok, null)
	        .show();
	}
}
