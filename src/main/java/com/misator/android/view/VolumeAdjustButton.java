/*
 * A main button showing a volume icon and label whose click brings up the system volume panel for
 * the music stream. Its click handler is hooked in init, after the base init.
 */
package com.misator.android.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;

import com.misator.ict.android.R;

public class VolumeAdjustButton extends MainButton implements View.OnClickListener {

	public VolumeAdjustButton(Context context) {
		super(context);
	}

	public VolumeAdjustButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onClick(View v) {
		 AudioManager mgr = (AudioManager) getContext()
		 .getSystemService(Context.AUDIO_SERVICE);
		 // ADJUST_SAME leaves the level as it is; FLAG_SHOW_UI only brings up the volume control.
		 mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
		 AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	}
	
	@Override
	protected void init() {
		super.init();
		super.setOnClickListener(this);
	}
	
	@Override
	protected void setIconAndLabel() {
		icon.setImageResource(R.drawable.ic_mainbtn_volume_adjust);
		label.setText(R.string.volume);
	}

}
