/*
 * Separator row that shows its caller-set text in a date separator layout. It extends Message
 * directly, so it has no send, status or broadcast handling.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.misator.android.WttApp;
import com.misator.ict.android.R;

public class DateSeparatorMessage extends Message {

	public String text;
	
	public DateSeparatorMessage(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		// Inflated with the application context rather than the activity.
		LayoutInflater inflater = LayoutInflater.from(WttApp.getInstance().getApplicationContext());
		View v = inflater.inflate(R.layout.inc_message_date_separator, null, false);
		TextView tv = (TextView) v.findViewById(R.id.datetext);
		tv.setText(text);
		return v;
	}

}
