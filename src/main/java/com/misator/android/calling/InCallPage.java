/*
 * Shows the screen for one call with another member. onCreate reads the action, member id and name
 * from the launching intent, builds the views and starts listening to the proximity sensor. While
 * the page is resumed it holds a partial wake lock, marks itself as the current page and listens
 * for local UPDATE_STATUS broadcasts. Each broadcast re-reads the static CallingService.status and
 * refreshes the status text, the buttons and the elapsed-time thread. The buttons, the receiver
 * and onResume all lead into CallingService and endCall, which finishes the activity after a short
 * delay.
 */
package com.misator.android.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valravio.library.util.Utils;
import com.misator.android.ServerApi;
import com.misator.android.page.BasePage;
import com.misator.ict.android.R;

public class InCallPage extends Activity implements SensorEventListener {

	protected String memberId;
	protected String memberName;
	/**
	 * Intent extra "action", or 0 if absent. updateButtons treats 1 as placing a call and 2 as
	 * answering one; any other value leaves the buttons as the layout set them.
	 */
	protected int action;

	protected TextView memberNameView;
	protected TextView callStatus;
	protected ImageView memberThumbnail;
	protected LinearLayout actionBar;
	protected TextView answerButton;
	protected TextView rejectButton;
	protected TextView endButton;
	protected View blackScreen;

	protected IntentFilter statusFilter;
	protected BroadcastReceiver statusReceiver;
	protected LocalBroadcastManager localBroadcastManager;
	protected PowerManager.WakeLock wakeLock;

	protected Thread timerThread;

	SensorManager sensorManager;
	Sensor proximitySensor;
	
	/**
	 * Set by endCall and never reset. The receiver checks it so that a second status 99 broadcast
	 * does not end the call again.
	 */
	boolean callEnded = false;
	/**
	 * True from onResume until onPause; the timer loop stops once it turns false.
	 */
	boolean visible = false;

	/**
	 * Runs on the timer thread. Once a second it turns the time since CallingService's
	 * callStartTime into whole seconds and posts them as mm:ss. For example, 125000 ms gives 125
	 * s, so m=2 and s=5, shown as "02:05". Minutes are not wrapped, so 3600 s shows "60:00".
	 */
	protected Runnable timerTask = new Runnable() {
		@Override
		public void run() {

			while(visible && null != CallingService.getInstance() && CallingService.status == 6) {

				int elapsed = (int)(System.currentTimeMillis() - CallingService.getInstance().callStartTime) / 1000;

				final int s = elapsed % 60;
				final int m = elapsed / 60;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callStatus.setText(String.format("%02d:%02d", m, s));
					}
				});

				Utils.sleep(1.0);
			}

			// Clearing the field lets startTimer create a fresh thread the next time status 6
			// arrives or the page resumes.
			timerThread = null;

		}
	};
	
	/**
	 * Click handler. It only asks the service to start the call; this page's text and buttons
	 * change later, through an UPDATE_STATUS broadcast or onResume.
	 */
	public void onAnswerCall(View v) {
		if (CallingService.getInstance() != null) {
			CallingService.getInstance().startCallAfterAccept();
		}
	}
	
	public void onEndCall(View v) {
		endCall(23);
	}
	
	/**
	 * Calls the service's plain endCall first, then this page's endCall with code 42, which also
	 * passes that code to the service.
	 */
	public void onRejectCall(View v) {
		if (CallingService.getInstance() != null) {
			CallingService.getInstance().endCall();
		}
		
		endCall(42);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the distance in centimetres. A reading counts as near when it is
		// non-negative, under 5 and under the sensor's maximum range, so a sensor that reports
		// only its maximum when far reads as not near. With a maximum range of 5, a reading of 0
		// is near and a reading of 5 is far.
		float distance = event.values[0];
		boolean near = distance >= 0.0 && distance < 5.0f && distance < event.sensor.getMaximumRange();
		if (near) {
			setBlackScreen(true);
		} else {
			setBlackScreen(false);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Marks the call ended and reports errorCode to the service. It stops proximity updates, then
	 * finishes the activity from a background runnable after 1.5 s, which leaves the last status
	 * text on screen for a moment.
	 */
	private void endCall(int errorCode) {
		callEnded = true;
		if (CallingService.getInstance() != null) {
			CallingService.getInstance().endCallWithError(errorCode);
		}
		
		Utils.runInBackground(new Runnable() {
			
			@Override
			public void run() {
				Utils.sleep(1.5);
				finish();
			}
		});

		sensorManager.unregisterListener(this);
	}

	/**
	 * Runs on the UI thread because sensor callbacks and the receiver also call it.
	 * BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
	 */
	private void setBlackScreen(final boolean black) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp =  getWindow().getAttributes();
				float brightness;
				if (black) {
					// Window brightness is a fraction from 0 to 1, so this dims the window to a
					// tenth while the black overlay covers the content.
					brightness = 0.1f;
					blackScreen.setVisibility(View.VISIBLE);
				} else {
					brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
					blackScreen.setVisibility(View.GONE);
				}
				lp.screenBrightness = brightness;
				getWindow().setAttributes(lp);
			}
		});


	}

	/**
	 * Starts at most one timer thread at a time, because the thread clears the field when its loop
	 * ends. The loop exits at once unless the page is visible and the status is 6.
	 */
	final void startTimer() {

		if (null == timerThread) {

			timerThread = new Thread(timerTask, "InCallPage-timer");
			timerThread.setPriority(Thread.MIN_PRIORITY);
			timerThread.start();

		}

	}


	final void updateButtons() {


		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int s = CallingService.status;
				// Status 6 or 99 always shows only the end button, whatever the action. Any other
				// status lets the intent's action choose between the end button and the answer and
				// reject pair.
				if (s == 6 || s == 99) {

					answerButton.setVisibility(View.GONE);
					rejectButton.setVisibility(View.GONE);
					endButton.setVisibility(View.VISIBLE);

				} else {

					if(1 == action) { //when calling

						answerButton.setVisibility(View.GONE);
						rejectButton.setVisibility(View.GONE);
						endButton.setVisibility(View.VISIBLE);

					} else if (2 == action) { //when answering

						answerButton.setVisibility(View.VISIBLE);
						rejectButton.setVisibility(View.VISIBLE);
						endButton.setVisibility(View.GONE);

					}

				}

			}
		});

	}

	/**
	 * Maps each listed status to a label. Any other status, 6 included, leaves the text as it is,
	 * so during status 6 only the timer thread writes it.
	 */
	final void updateCallStatus() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int status = CallingService.status;

				if (status == 2) {
					callStatus.setText("connecting");
				
				} else if (status == 4) {
					callStatus.setText("calling");

				} else if (status == 5) {
					callStatus.setText("incoming call");
				
				} else if (status == 99) {
					callStatus.setText("end");
					
				} else if (status == 7) {
					callStatus.setText("rejected");
				
				} else if (status == 22) {
					callStatus.setText("not online");
				
				} else if (status == 1) {
					callStatus.setText("handshaking");
				}

			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_call_incall);
        // The same value is passed as flags and as mask, so these four flags are switched on and
        // all others are kept. They let the page show over the lock screen and turn the display
        // on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		Intent intent = getIntent();
		action = intent.getIntExtra("action", 0);
		memberId = intent.getStringExtra("member_id");
		memberName = intent.getStringExtra("member_name");
				
		initViews();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		initReceiver();

		// Created here but acquired in onResume and released in onPause, so it is held only while
		// the page is resumed.
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wtt_call");
		
		// register ProximitySensor
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Registered for the page's whole life; endCall or onDestroy unregisters it.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered in onCreate; a page left by back or home before the call ended still holds it.
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Undoes onResume. While the page is paused, status broadcasts are not received, so
		// onResume reads the status again.
		localBroadcastManager.unregisterReceiver(statusReceiver);
		wakeLock.release();
		visible = false;
		BasePage.currentPage = "";

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Broadcasts may have been missed while paused, so the text, the buttons and the timer are
		// rebuilt from the current status. If that status is already 99, the page ends at once
		// with code 23.
		localBroadcastManager.registerReceiver(statusReceiver, statusFilter);
		wakeLock.acquire();
		// Counts as an open page, so PcmPlayer plays the call's audio.
		BasePage.currentPage = "InCallPage";
		visible = true;

		updateCallStatus();
		updateButtons();
		startTimer();
		if (CallingService.status == 99) {
			endCall(23);
		}
	}

	protected void initViews() {
		memberNameView = (TextView) findViewById(R.id.member_name);
		callStatus = (TextView) findViewById(R.id.call_status);
		memberThumbnail = (ImageView) findViewById(R.id.member_thumbnail);
		actionBar = (LinearLayout) findViewById(R.id.call_actionbar);
		answerButton = (TextView) findViewById(R.id.answer_button);
		rejectButton = (TextView) findViewById(R.id.reject_button);
		endButton = (TextView) findViewById(R.id.end_button);
		blackScreen = findViewById(R.id.black_screen);
		
		// The name comes straight from the intent extra; the avatar URL is built from the node
		// host and memberId and loaded into the thumbnail by ImageLoader.
		memberNameView.setText(memberName);

		// load avatar
		String url = ServerApi.getNodeHost() + "/avatar/member/"+memberId+"/full";
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(url, memberThumbnail);
	}

	/**
	 * Only builds the filter and the receiver; onResume registers them and onPause unregisters
	 * them.
	 */
	protected void initReceiver() {

		statusFilter = new IntentFilter();
		statusFilter.addAction("UPDATE_STATUS");

		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals("UPDATE_STATUS")) {

					updateCallStatus();

					// Status 99 ends the call with code 23 only once, guarded by callEnded, and
					// removes the dim overlay. Status 7 ends it with 42, and status 6 starts the
					// elapsed timer. The buttons are refreshed after every UPDATE_STATUS.
					if (CallingService.status == 99 && !callEnded) {
						endCall(23);
						setBlackScreen(false);
					} else if (CallingService.status == 7) {
						endCall(42);
						
					} else if (CallingService.status == 6) {
						startTimer();
					}

					updateButtons();

				}

			}
		};
	}
	

}
