/*
 * Common activity base. onCreate sets up the local broadcast manager and the application object
 * and clears the finish-all flag. While a page is resumed it stores its tag in the static
 * currentPage and listens for pass-key-discarded broadcasts. When the pass key is missing or
 * discarded, onPassKeyDiscarded resets subsystems, sets goto_loginpage and shows a dialog that
 * cannot be cancelled; its button finishes this page and opens the login page.
 */
package com.misator.android.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.misator.android.Conf;
import com.misator.android.WttApp;

public abstract class BasePage extends SherlockFragmentActivity {

	protected static final IntentFilter passKeyDiscardedFilter = new IntentFilter("wt.PASS_KEY_DISCARDED");
	protected String tag = "BasePage";
	public LocalBroadcastManager broadcastManager;
	protected WttApp app;
	/**
	 * Holds the tag of the page in the foreground, or an empty string between onPause and the next
	 * onResume.
	 */
	public static String currentPage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		app = (WttApp) WttApp.getInstance();
		// Each newly created page clears the flag that finishAllPages sets to true.
		Conf.setPrefBoolean("finish_all_page", false);
	}

	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	protected void finishAllPages() {
		Conf.setPrefBoolean("finish_all_page", true);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(tag, "finishing " + this.toString());
	}

	protected abstract void setupViews();

	protected BroadcastReceiver passKeyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onPassKeyDiscarded();
		}
	};

	protected void onPassKeyDiscarded() {
		Log.w(tag, "onPasskeyDiscarded trigged");
		app.initSubsystems();
		// Marks that a login redirect is under way, so a later onResume without a pass key just
		// finishes instead of showing the dialog again.
		Conf.setPrefBoolean("goto_loginpage", true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning");
		builder.setCancelable(false);
		builder.setMessage("Loged in from other device");
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				BasePage.this.setResult(Activity.RESULT_OK, new Intent());
				finishAllPages();
				startPage(LoginPage.class);
			}
		});
		builder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		currentPage = "";
		broadcastManager.unregisterReceiver(passKeyReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentPage = this.tag;
		broadcastManager.registerReceiver(passKeyReceiver, passKeyDiscardedFilter);

		// LoginPage is exempt so it can be shown without a pass key.
		if ((app.getPassKey() == null) && !currentPage.equals("LoginPage")) {
			if (!Conf.getPrefBoolean("goto_loginpage", false)) {
				onPassKeyDiscarded();
			} else {
				finish();
			}
		}
	}

	/**
	 * Starts a new thread on each call; nothing here joins or cancels it.
	 */
	protected void runInBackground(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.start();
	}

	protected void startPage(Class<?> clazz) {
		Log.w(tag, "startNewPage " + clazz.getSimpleName());
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}
}
