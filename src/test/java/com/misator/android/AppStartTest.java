/*
 * Starts the app under Robolectric and follows its first steps. The app starts its service, and
 * the launcher page named in the manifest finishes at once and starts the login page. That page
 * comes up with its fields and a disabled login button. Host supplies the app and, at the end,
 * clears what this run left in static fields.
 */
package com.misator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.misator.android.page.LoginPage;
import com.misator.ict.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts as the manifest says and, with no pass key stored, leads to the login page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherPageLeadsToLoginPage() throws Exception {
		Host host = new Host();
		WttApp app = host.app;
		// Only the end of the class name is checked, so the test does not depend on the service's
		// package.
		assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith("WttService"));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher is read from the manifest's launch intent rather than named, so the test
		// follows whatever page the manifest declares.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// A page that finishes in onCreate goes no further in its life, as on a device.
		Activity first = Robolectric.buildActivity(launcher, launch).create().get();
		assertTrue(first.isFinishing());
		Intent next = shadowOf(first).getNextStartedActivity();
		// The finishing page's start request is read from the page itself.
		assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());

		// setup runs create, start, postCreate, resume and visible, so the views exist before they
		// are looked up.
		LoginPage login = Robolectric.buildActivity(LoginPage.class, next).setup().get();
		assertNotNull((EditText) login.findViewById(R.id.login_username));
		assertNotNull((EditText) login.findViewById(R.id.login_password));
		assertNotNull((CheckedTextView) login.findViewById(R.id.login_remember_me));
		Button button = (Button) login.findViewById(R.id.login_button);
		assertFalse(button.isEnabled());
		// Clears the statics this app set, so the next test in the same process starts without
		// them.
		host.close();
	}
}
