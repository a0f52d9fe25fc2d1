/*
 * Exercises the preferences page. setUp logs alice in and opens PreferencesPage into prefs before
 * each test. click runs a preference's click listener directly and pumps; changePassword builds on
 * it to fill in the dialog and return the text of the resulting alert. The password rules are
 * tried one at a time, and the successful change is confirmed by logging in with the new password.
 * The profile edit is confirmed by reading the member back over HTTP, and finishing the page must
 * apply two checkbox settings.
 */
package com.misator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.misator.android.page.BasePage;
import com.misator.android.page.EditPartialProfilePage;
import com.misator.android.page.PreferencesPage;
import com.misator.ict.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The settings page (change password, edit profile, help, version, settings applied), against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends LiveTest {
	PreferencesPage prefs;

	@Before
	public void setUp() throws Exception {
		SessionTest.loginAlice(host);
		prefs = host.open(PreferencesPage.class, new Intent());
	}

	/**
	 * Calls the listener directly, so no list row has to be laid out; a preference without a
	 * listener makes this throw NullPointerException.
	 */
	void click(String key) {
		Preference preference = prefs.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		host.pump();
	}

	/** Fills the change-password dialog as a keyboard does (into the fields' own text), presses OK and reads the alert. */
	String changePassword(String current, String fresh, String repeat) {
		click("change_password");
		// The dialog that the click just opened is the latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.changepassword_current)).getText().append(current);
		((EditText) dialog.findViewById(R.id.changepassword_new)).getText().append(fresh);
		((EditText) dialog.findViewById(R.id.changepassword_repeat)).getText().append(repeat);
		// Clearing the shown dialogs lets the wait below see only an alert raised by this OK
		// press.
		ShadowAlertDialog.reset();
		dialog.findViewById(R.id.changepassword_ok).performClick();
		host.waitFor("alert", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissed after each attempt; the next call opens another dialog through the preference.
		dialog.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void changePasswordChecksAndChanges() throws Exception {
		// Each attempt trips one rule in turn: a blank new password, a mismatched repeat, a
		// five-character password, then a wrong current password; the page must stay open after
		// all of them.
		assertEquals(prefs.getString(R.string.field_cannot_be_blank), changePassword("alice123", "", ""));
		assertEquals(prefs.getString(R.string.same_new_confirm_password), changePassword("alice123", "secret99", "secret98"));
		assertEquals(prefs.getString(R.string.password_must_longerthan_6), changePassword("alice123", "short", "short"));
		assertEquals(prefs.getString(R.string.wrong_current_password_try_again), changePassword("wrong123", "secret99", "secret99"));
		assertFalse(prefs.isFinishing());
		// The change is confirmed by a fresh login with the new password, which throws if the
		// server rejects it.
		assertEquals(prefs.getString(R.string.change_password_success), changePassword("alice123", "secret99", "secret99"));
		SecondMember.login(server.url(), "alice@example.com", "secret99").close();
	}

	@Test
	public void profileEditIsSaved() throws Exception {
		click("edit_profile");
		EditPartialProfilePage page = (EditPartialProfilePage) host.top();
		EditText name = (EditText) page.findViewById(R.id.profile_name);
		EditText tel = (EditText) page.findViewById(R.id.profile_tel_no);
		// The fields fill in from the server asynchronously; before the edit button is pressed,
		// the name field is disabled.
		host.waitFor("profile", 10000, () -> name.getText().toString().equals("Alice"));
		assertEquals("0911000001", tel.getText().toString());
		assertFalse(name.isEnabled());
		page.findViewById(R.id.profile_edit_btn).performClick();
		tel.setText("0911999999");
		// Reset so that the wait sees only the alert of the save.
		ShadowAlertDialog.reset();
		page.findViewById(R.id.profile_save_btn).performClick();
		host.waitFor("saved", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(page.getString(R.string.profile_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Reads the member back with the session's pass key, checking that the new number reached
		// the server and that the name did not change.
		HttpResponse<String> reply = LocationTest.HTTP.send(HttpRequest.newBuilder(URI.create(server.url() + "/v1/members/1?pass_key=" + host.app.getPassKey())).build(),
				HttpResponse.BodyHandlers.ofString());
		JSONObject profile = new JSONObject(reply.body());
		assertEquals("0911999999", profile.getString("tel_no"));
		assertEquals("Alice", profile.getString("name"));
	}

	@Test
	public void helpVersionAndLeavingAppliesSettings() {
		click("help");
		// help only shows a dialog, which is told apart by its title.
		assertEquals(prefs.getString(R.string.help_msg_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("1.0", prefs.findPreference("version").getSummary().toString());
		((CheckBoxPreference) prefs.findPreference("base_station_mode")).setChecked(true);
		((CheckBoxPreference) prefs.findPreference("play_audio_outside_app")).setChecked(false);
		// The checkbox values are applied when the page finishes, so the getters are read only
		// after finish and pump.
		prefs.finish();
		host.pump();
		assertTrue(host.app.getBaseStationMode());
		BasePage.currentPage = "";
		assertFalse(host.app.canPlayAudioInBackground());
	}
}
