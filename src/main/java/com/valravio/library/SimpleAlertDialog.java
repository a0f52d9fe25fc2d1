/*
 * Shows a dialog from within the constructor, with a string-resource message and one OK button
 * that only closes it.
 */
package com.valravio.library;

import android.app.AlertDialog;
import android.content.Context;

public class SimpleAlertDialog
{
	public SimpleAlertDialog(Context context, int resId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(resId)
        .setNeutralButton(android.R.string.ok, null)
        .show();

    }
}
