/*
 * Drives WttWatchdog.checkConnection against the app held by a Host, which each test sets up
 * through its fields and tearDown closes. One test shows that a connect flagged on the app
 * survives at 14 seconds old and is cleared at 16. The other shows that with a pass key,
 * base-station mode and an empty current page, the first check starts nothing and the second
 * starts MainPage.
 */
package com.valravio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.misator.android.Conf;
import com.misator.android.Host;
import com.misator.android.WttWatchdog;
import com.misator.android.page.BasePage;
import com.misator.android.page.MainPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The watchdog: a connect that hangs is torn down; base-station mode reopens the main page. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
	Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void tearsDownConnectAfter15Seconds() {
		WttWatchdog watchdog = new WttWatchdog();
		host.app.connecting = true;
		host.app.connectStartTime = System.currentTimeMillis() - 14000;
		watchdog.checkConnection();
		assertTrue(host.app.connecting);
		host.app.connectStartTime = System.currentTimeMillis() - 16000;
		watchdog.checkConnection();
		assertFalse(host.app.connecting);
	}

	@Test
	public void baseStationModeReopensMainPageAfterTwoTicksWithoutPage() {
		WttWatchdog watchdog = new WttWatchdog();
		Conf.setPassKey("key");
		host.app.setBaseStationMode(true);
		BasePage.currentPage = "";
		// Drops any activity started earlier, so the asserts that follow see only what the
		// watchdog starts.
		shadowOf(host.app).clearNextStartedActivities();
		watchdog.checkConnection();
		assertNull(shadowOf(host.app).getNextStartedActivity());
		watchdog.checkConnection();
		assertEquals(MainPage.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		host.app.setBaseStationMode(false);
		watchdog.checkConnection();
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}
}
