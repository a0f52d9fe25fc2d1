/*
 * Shows a settings button whose drop-down offers three actions, each starting a page: preferences,
 * multi-channel listening, or member locations for the default channel. A tap anywhere on the
 * layout opens the spinner. The spinner rests on a fourth, hidden entry, and after each real
 * choice it is moved back there so the same action can be picked again.
 */
package com.misator.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.valravio.library.util.Utils;
import com.misator.android.WttApp;
import com.misator.android.page.ListenMultiChannelPage;
import com.misator.android.page.MemberLocationPage;
import com.misator.android.page.PreferencesPage;
import com.misator.ict.android.R;

import java.util.ArrayList;
import java.util.List;

public class SettingButton extends LinearLayout implements View.OnClickListener {
	
	protected Spinner spinner;
	
	protected CustomAdapter adapter;
	protected List<String> items;
	protected WttApp app;

	/**
	 * This constructor inflates nothing and sets up no spinner.
	 */
	public SettingButton(Context context) {
		super(context);
	}

	public SettingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_setting_button, this, true);

		if(!isInEditMode()) {
			this.app = (WttApp) WttApp.getInstance();
			// the item order must match the positions handled in the selection listener
			items = new ArrayList<>();
			// Example: with four entries the adapter reports three, so positions 0 to 2 show and
			// index 3 is the idle selection.
			items.add(Utils.getString(R.string.setting));
			items.add(Utils.getString(R.string.listen_multi_channel));
			items.add(Utils.getString(R.string.view_member_location));
			items.add("gg");
			adapter = new CustomAdapter(getContext(),
					android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			setupSpinner();
		}
	}

	@Override
	public void onClick(View v) {
		spinner.performClick();
	}

	protected void setupSpinner() {
		setOnClickListener(this);
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		// Starts on the hidden idle index; the listener ignores that index, so this first
		// selection opens no page.
		spinner.setSelection(items.size() - 1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != items.size() - 1) {
					// By default the last one is selected
					if(position == 0) {
						startPage(PreferencesPage.class);
					} else if(position == 1) {
						startPage(ListenMultiChannelPage.class);
					} else if(position == 2) {
						// A missing flag counts as false, so member locations open only when the
						// default channel's flag is stored as true.
						Boolean hasSubscribedChannel = app.stateFlags.get(
								app.defaultChannelId);
						if(hasSubscribedChannel != null && hasSubscribedChannel) {
							Intent intent = new Intent();
							intent.putExtra("channel_id",
									app.defaultChannelId);
							startPageWithIntent(MemberLocationPage.class, intent);
						} else {
							Toast.makeText(getContext(),
									R.string.you_have_no_permission_to_do_this,
									Toast.LENGTH_LONG).show();
						}
					}
					// Reset back to position size -1
					parent.setSelection(items.size() - 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	protected void startPage(Class<?> cls) {
		Log.w("MainMenuBarView", "startNewPage " + cls.getSimpleName());

		Intent i = new Intent(getContext(), cls);
		getContext().startActivity(i);
	}

	/**
	 * Keeps the extras already on the intent and only sets its target class, unlike startPage,
	 * which builds a bare intent.
	 */
	protected void startPageWithIntent(Class<?> cls, Intent i) {
		i.setClass(getContext(), cls);
		getContext().startActivity(i);
	}

	// Hides the last item, which only serves as the idle selection
	class CustomAdapter extends ArrayAdapter<String> {
		public CustomAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
		}

		@Override
		public int getCount() {
			// Leaves out the last item so the idle entry never shows in the list while it stays
			// selectable by index.
			return items.size() - 1;
		}
	}

}
