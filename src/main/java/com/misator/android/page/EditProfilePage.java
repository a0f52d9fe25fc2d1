/*
 * Shows the current member's profile in three locked fields, loaded from the members API on
 * create. The edit button unlocks them, and the save button posts their text to update_profile. A
 * successful save locks the fields again and shows a confirmation. Both requests carry the app's
 * pass key and are handled by HttpApiCallback subclasses.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.valravio.core.networking.HttpApiCallback;
import com.misator.android.Me;
import com.misator.android.ServerApi;
import com.misator.android.view.SimpleAlertDialog;
import com.misator.ict.android.R;

public class EditProfilePage extends BasePage {

	protected String tagName = "EditProfilePage";

	protected ViewGroup wrapper;
	protected EditText nameField;
	protected EditText positionField;
	protected EditText telField;
	protected Button editButton;
	protected Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_edit_profile);
		setupViews();
		loadProfile();
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so the value is already in place while it runs.
		tag = tagName;
		super.onResume();
	}

	@Override
	protected void setupViews() {
		wrapper = (ViewGroup) findViewById(R.id.wrapper);
		nameField = (EditText) findViewById(R.id.profile_name);
		positionField = (EditText) findViewById(R.id.profile_position);
		telField = (EditText) findViewById(R.id.profile_tel_no);
		editButton = (Button) findViewById(R.id.profile_edit_btn);
		saveButton = (Button) findViewById(R.id.profile_save_btn);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditing(true);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
		// Fields start locked; only the edit button is enabled.
		setEditing(false);
	}

	/**
	 * Fields are locked through focusability, not setEnabled; exactly one of the two buttons is
	 * enabled at any time.
	 */
	protected void setEditing(boolean editing) {
		for (EditText field : new EditText[] { nameField, positionField, telField }) {
			field.setFocusable(editing);
			field.setFocusableInTouchMode(editing);
		}
		editButton.setEnabled(!editing);
		saveButton.setEnabled(editing);
	}

	protected void loadProfile() {
		HttpApiCallback callback = new HttpApiCallback() {
			@Override
			public void onResultOK(JsonObject result) {
				// The reply must carry name, position and tel_no as string members.
				nameField.setText(result.get("name").getAsString());
				positionField.setText(result.get("position").getAsString());
				telField.setText(result.get("tel_no").getAsString());
			}
		};
		callback.setActivity(this);
		Ion.with(this)
				.load(ServerApi.getApiUrl() + "/v1/members/" + Me.getCurrentUser())
				.addQuery("pass_key", app.getPassKey())
				.asJsonObject()
				.withResponse()
				.setCallback(callback);
	}

	protected void saveProfile() {
		HttpApiCallback callback = new HttpApiCallback() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// The activity and the no-finish flag are set right before the base handling runs.
				setActivity(EditProfilePage.this);
				setIgnoreFinishActivity(true);
				super.onCompleted(e, result);
			}

			@Override
			public void onResultOK(JsonObject result) {
				setEditing(false);
				new SimpleAlertDialog(EditProfilePage.this, R.string.profile_saved);
			}
		};
		// The three fields go as form body parameters, with the pass key in the query.
		Ion.with(this)
				.load(ServerApi.getApiUrl() + "/v1/me/update_profile")
				.addQuery("pass_key", app.getPassKey())
				.setBodyParameter("name", nameField.getText().toString())
				.setBodyParameter("position", positionField.getText().toString())
				.setBodyParameter("tel_no", telField.getText().toString())
				.asJsonObject()
				.withResponse()
				.setCallback(callback);
	}
}
