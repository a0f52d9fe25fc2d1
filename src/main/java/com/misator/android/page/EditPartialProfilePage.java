/*
 * A variant of the profile editor that, after the parent has set up its views, disables every
 * EditText directly inside the wrapper layout while keeping the edit and save buttons enabled.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.misator.ict.android.R;

public class EditPartialProfilePage extends EditProfilePage {

	public String pageName = "EditPartialProfilePage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tagName = pageName;
	}

	@Override
	protected void onResume() {
		currentPage = pageName;

		super.onResume();
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		ViewGroup wrapper = (ViewGroup) findViewById(R.id.wrapper);
		// Only direct children are checked, so an EditText nested inside another group stays
		// enabled.
		for (int i = 0; i < wrapper.getChildCount(); i++) {
			View child = wrapper.getChildAt(i);
			if (child instanceof EditText) {
				child.setEnabled(false);
			}
		}
		editButton.setEnabled(true);
		saveButton.setEnabled(true);
	}
}
