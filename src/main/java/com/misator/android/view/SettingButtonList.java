/*
 * Inflates a layout of two settings entries whose clicks, wired by the injector, open either the
 * preferences page or the member page.
 */
package com.misator.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.misator.android.page.MemberPage;
import com.misator.android.page.PreferencesPage;
import com.misator.ict.android.R;

public class SettingButtonList extends LinearLayout {

	/**
	 * This constructor inflates nothing and wires no clicks.
	 */
	public SettingButtonList(Context context) {
		super(context);
	}

	public SettingButtonList(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_zeeya_settings, this, true);
		// Binding must follow the inflation, since both clicked views come from that layout and
		// are required.
		ButterKnife.inject(this);
	}
	
	protected void onSettingClick() {
		startPage(PreferencesPage.class);
	}
	
	protected void onCallClick() {
		Intent intent = new Intent();
		// startPageWithIntent keeps this extra and only sets the target class.
		intent.putExtra("type", 1);
		startPageWithIntent(MemberPage.class, intent);
	}
	
	protected void startPage(Class<?> cls) {
		Log.w("SettingButtonList", "startNewPage " + cls.getSimpleName());
		Intent i = new Intent(getContext(), cls);
		getContext().startActivity(i);
	}

	protected void startPageWithIntent(Class<?> cls, Intent i) {
		i.setClass(getContext(), cls);
		getContext().startActivity(i);
	}
}
