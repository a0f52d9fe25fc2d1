/*
 * Drives the app's session flow under Robolectric against the running backend. login fills in and
 * submits the login page. loginAlice also waits for the status bar to report one member online,
 * and most tests start from it. The tests cover a successful login, reconnecting after the socket
 * is dropped, a rejected password, logout, and the forced logout when the same account signs in
 * again through a SecondMember.
 */
package com.misator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.misator.android.page.LoginPage;
import com.misator.android.page.MainPage;
import com.misator.ict.android.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Connect, log in, log out, and the forced logout, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends LiveTest {

	/** Opens the launcher page, which leads to the login page, and logs in there. */
	static void login(Host host, String email, String password) {
		host.open(MainPage.class, new Intent());
		host.pump();
		// The cast throws if the launcher went anywhere but the login page.
		LoginPage login = (LoginPage) host.top();
		((EditText) login.findViewById(R.id.login_username)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// The click only starts the login; callers wait for its outcome themselves.
		login.findViewById(R.id.login_button).performClick();
	}

	/** Logs alice in and waits until her socket has joined the talk channel. */
	static MainPage loginAlice(Host host) {
		login(host, "alice@example.com", "alice123");
		// Reaching the main page does not yet mean the socket has joined, so a second wait polls
		// the status bar text until it reads 1 online.
		host.waitFor("main page", 20000, () -> host.top() instanceof MainPage);
		MainPage main = (MainPage) host.top();
		TextView info = (TextView) main.findViewById(R.id.statusbar_info);
		host.waitFor("joined", 20000, () -> info.getText().toString().equals("1 online"), info::getText);
		return main;
	}

	@Test
	public void loginReachesMainPageAndJoinsTalkChannel() {
		loginAlice(host);
		assertEquals("101", Conf.getTalkChannel());
		assertEquals("1", Me.getCurrentUser());
		assertTrue(host.app.isSocketConnected());
	}

	@Test
	public void droppedSocketReconnectsOnConnectivityChangeAndAfterBoot() {
		loginAlice(host);
		// Counts join replies broadcast inside the app, so each loop pass can demand a fresh join.
		AtomicInteger joins = new AtomicInteger();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				joins.incrementAndGet();
			}
		}, new IntentFilter("wt.JOIN_TALK_CHANNEL_RPL"));
		for (String action : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BOOT_COMPLETED}) {
			host.app.disconnectSocket();
			// before is sampled after the disconnect, so only a join that follows this pass's
			// broadcast satisfies the wait.
			int before = joins.get();
			host.app.sendBroadcast(new Intent(action));
			// Sooner than the watchdog's 10 s tick, which reconnects too.
			host.waitFor("joined again after " + action, 8000, () -> host.app.isSocketConnected() && joins.get() > before);
		}
		// the service, started again after boot, listens once
		assertEquals(1, host.receivers("wt.TRY_TO_CONNECT"));
	}

	@Test
	public void wrongPasswordShowsAlertAndStoresNothing() {
		login(host, "alice@example.com", "wrong-password");
		host.waitFor("alert", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The login also shows a ProgressDialog; the last shown dialog that is not one is the
		// alert.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getShownDialogs().stream()
				.filter(d -> !(d instanceof ProgressDialog)).reduce((a, b) -> b).get();
		assertEquals(host.app.getString(R.string.wrong_email_password_tryagain), shadowOf(alert).getMessage().toString());
		// A rejected login leaves no pass key behind.
		assertNull(host.app.getPassKey());
		assertTrue(host.top() instanceof LoginPage);
	}

	@Test
	public void logoutFromMainPageClearsPassKeyAndNextStartShowsLogin() {
		MainPage main = loginAlice(host);
		main.findViewById(R.id.logout_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the logout finishes every page, and a fresh launch must then route to the
		// login page again.
		host.pump();
		assertNull(host.app.getPassKey());
		assertTrue(host.pages.isEmpty());
		host.open(MainPage.class, new Intent());
		host.pump();
		assertTrue(host.top() instanceof LoginPage);
	}

	@Test
	public void secondLoginElsewhereForcesLogout() throws Exception {
		loginAlice(host);
		// The same account now logs in from a second client while alice's session is open.
		SecondMember other = SecondMember.login(server.url(), "alice@example.com", "alice123");
		try {
			// The warning is the first AlertDialog that shows; by then the pass key must already
			// be cleared.
			host.waitFor("warning", 20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog().isShowing());
			assertNull(host.app.getPassKey());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			// The neutral button of the warning leads back to the login page.
			host.pump();
			Activity top = host.top();
			assertTrue(top instanceof LoginPage);
		} finally {
			// Closing in finally keeps the other member's socket from outliving a failing
			// assertion.
			other.close();
		}
	}
}
