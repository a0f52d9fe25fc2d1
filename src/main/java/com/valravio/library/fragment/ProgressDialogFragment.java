/*
 * Indeterminate progress dialog whose title and message come from its arguments.
 */
package com.valravio.library.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Arguments: "title" and "message" Strings.
 */
public class ProgressDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getArguments().getString("title"));
		dialog.setMessage(getArguments().getString("message"));
		dialog.setIndeterminate(true);
		return dialog;
	}

	public void updateMessage(String message) {
		// Also stored in the arguments, so a recreated dialog shows the latest message; a dialog
		// already shown is updated at once.
		getArguments().putString("message", message);
		ProgressDialog dialog = (ProgressDialog) getDialog();
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}
}
