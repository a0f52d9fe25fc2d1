package com.valravio.library.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Arguments: "title" String, "items" String[], "listener" a Serializable DialogInterface.OnClickListener,
 * told the index of the tapped item; the dialog then closes.
 */
public class ListDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) args.getSerializable("listener");
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setItems(args.getStringArray("items"), listener)
				.create();
	}
}
