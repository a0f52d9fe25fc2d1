/*
 * Image button that starts ImageSelectorPage for a result from its page. MessageAddonFragment's
 * camera request code is used both as an extra and as the request code, so the result comes back
 * to that page under that code. setPage must be called before clicks are handled.
 */
package com.misator.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.misator.android.fragment.MessageAddonFragment;
import com.misator.android.page.ImageSelectorPage;

public class CameraButton extends ImageButton implements View.OnClickListener {

	protected Activity page;

	public CameraButton(Context context) {
		super(context);
		setImageResource(android.R.drawable.ic_menu_camera);
	}

	public CameraButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Default icon only when the layout set none.
		if (getDrawable() == null) {
			setImageResource(android.R.drawable.ic_menu_camera);
		}
	}

	public void setPage(Activity page) {
		this.page = page;
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(page, ImageSelectorPage.class);
		intent.putExtra("request_code", MessageAddonFragment.cameraRequestCode);
		page.startActivityForResult(intent, MessageAddonFragment.cameraRequestCode);
	}
}
