/*
 * Runs the location features end to end against the server that the base class starts. It covers
 * reporting GPS fixes, sharing a picked place in a chat, opening that place in a maps app and in a
 * viewer page, showing members as map markers, and turning reports off and on in settings. A
 * second member's session reads what the server stores and relays, while Host pumps the app until
 * each expected state appears. Fixes are injected through the shadow LocationManager, and a page
 * result is handed back by hand.
 */
package com.misator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.misator.android.item.LocationItem;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.LocationViewerPage;
import com.misator.android.page.MainPage;
import com.misator.android.page.MemberLocationPage;
import com.misator.android.page.PreferencesPage;
import com.misator.android.page.ShareLocationPage;
import com.misator.ict.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Locale;

/** Locations (share a place, attach and report my location, view locations, member map), against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends LiveTest {
	/**
	 * HTTP/1.1 only, so no HTTP/2 upgrade is attempted on the plain http URLs.
	 */
	static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Builds a GPS-provider fix at that point with 5 m accuracy, stamped with the current
	 * wall-clock and elapsed-realtime times.
	 */
	static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The member locations of a channel, as the server answers them to another member. */
	static JSONArray memberLocations(SecondMember member, String url, String channelId) {
		try {
			HttpResponse<String> reply = HTTP.send(HttpRequest.newBuilder(
					URI.create(url + "/v1/talk/group/member_location?pass_key=" + member.passKey + "&id=" + channelId)).build(),
					HttpResponse.BodyHandlers.ofString());
			// The locations are the data array of the JSON reply. Any send or parse failure fails
			// the test at once, even inside a waitFor condition.
			return new JSONObject(reply.body()).getJSONArray("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The next payload of that event, pumping the app while it waits. */
	static JSONObject receive(Host host, SecondMember member, String event) {
		// A one-slot array lets the lambda pass the payload out, because a lambda can capture only
		// effectively final locals.
		JSONObject[] payload = new JSONObject[1];
		host.waitFor(event, 20000, () -> {
			try {
				// An AssertionError or an interrupt counts as not yet: waitFor pumps the app and
				// asks again until its 20000 ms run out.
				payload[0] = member.await(event, 20);
				return true;
			} catch (AssertionError | InterruptedException e) {
				return false;
			}
		});
		return payload[0];
	}

	/**
	 * Returns the first attached row whose location icon is visible, or null while there is none.
	 * Rows not currently laid out are not searched.
	 */
	static View icon(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View icon = list.getChildAt(i).findViewById(R.id.message_location);
			if (icon != null && icon.getVisibility() == View.VISIBLE) {
				return icon;
			}
		}
		return null;
	}

	/**
	 * Reads a private field declared on the object's own class. A field declared on a superclass
	 * is not found and fails the test.
	 */
	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static GoogleMap mapOf(Activity page) {
		// Finds the map fragment by R.id.map, so the page must be a FragmentActivity that holds
		// one.
		return ((SupportMapFragment) ((FragmentActivity) page).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void pickedPlaceIsSentAndFixIsReported() throws Exception {
		SecondMember bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		try {
			MainPage main = SessionTest.loginAlice(host);
			LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
			// The fix is injected only once a listener is registered; a fix sent earlier would
			// reach no one.
			host.waitFor("location requested", 10000, () -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
			shadowOf(manager).simulateLocation(fix(25.03, 121.56));
			// Polls the server, asking as the second member in channel 101, until one member
			// location is listed.
			host.waitFor("fix reported", 20000, () -> memberLocations(bob, server.url(), "101").length() == 1);
			assertEquals(25.03, memberLocations(bob, server.url(), "101").getJSONObject(0).getDouble("lat"), 1e-9);

			main.findViewById(R.id.main_history_btn).performClick();
			host.pump();
			HistoryPage history = (HistoryPage) host.top();
			history.findViewById(R.id.message_addon_btn).performClick();
			host.pump();
			history.findViewById(R.id.addon_location).performClick();
			host.pump();
			ShareLocationPage share = (ShareLocationPage) host.top();
			// The share page's map opens centred on the last fix.
			assertEquals(25.03, mapOf(share).getCameraPosition().target.latitude, 1e-9);
			// Each camera position looks its title up on a thread of its own; the test lets each finish in turn.
			host.waitFor("first title", 5000, () -> "lat/lng: (25.0300,121.5600)".equals(field(share, "title")));
			mapOf(share).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(25.04, 121.52), 15)));
			// The title follows the new centre only when its own lookup finishes, and it shows
			// four decimals.
			host.waitFor("title", 5000, () -> "lat/lng: (25.0400,121.5200)".equals(field(share, "title")));
			shadowOf(share).clickMenuItem(R.id.menu_accept);
			host.pump();
			// The share page's result is handed to the history page directly, with the share
			// page's own intent as the request.
			shadowOf(history).receiveResult(share.getIntent(), Activity.RESULT_OK, shadowOf(share).getResultIntent());
			JSONObject message = receive(host, bob, "message_receive");
			assertEquals("location", message.getString("type"));
			JSONObject place = new JSONObject(message.getString("data"));
			// Coordinates are ordered [longitude, latitude]: index 1 holds 25.04 here, and index 0
			// below holds 121.56.
			assertEquals(25.04, place.getJSONObject("loc").getJSONArray("coordinates").getDouble(1), 1e-9);
			assertEquals("lat/lng: (25.0400,121.5200)", place.getString("title"));
			// The extra carries the sender's reported fix at 25.03, 121.56, next to the picked
			// place.
			JSONObject attached = new JSONObject(message.getString("extra")).getJSONObject("location");
			assertEquals(121.56, attached.getJSONObject("loc").getJSONArray("coordinates").getDouble(0), 1e-9);

			ListView list = (ListView) history.findViewById(R.id.message_list);
			host.waitFor("location icon", 10000, () -> icon(list) != null);
			// the place opens in the maps app, with decimal points where the locale writes commas
			ArrayList<View> shown = new ArrayList<>();
			list.findViewsWithText(shown, "lat/lng: (25.0400,121.5200)", View.FIND_VIEWS_WITH_TEXT);
			Locale locale = Locale.getDefault();
			// German formatting would write 25,04. The expected URI has decimal points, so the
			// click is checked under that locale and the default is restored afterwards.
			Locale.setDefault(Locale.GERMANY);
			try {
				shown.get(0).performClick();
			} finally {
				Locale.setDefault(locale);
			}
			// The geo and q coordinates have six decimals, the zoom is 15, and the title's
			// four-decimal pair follows in parentheses.
			assertEquals("geo:25.040000,121.520000?z=15&q=25.040000,121.520000 (25.0400,121.5200)",
					shadowOf(host.app).getNextStartedActivity().getDataString());
			// The icon opens the viewer on the attached fix, so its marker sits at 25.03, not at
			// the picked 25.04.
			icon(list).performClick();
			host.pump();
			assertTrue(host.top() instanceof LocationViewerPage);
			assertEquals(25.03, mapOf(host.top()).getMarkers().get(0).getPosition().latitude, 1e-9);
		} finally {
			// The second member's session is closed even when an assertion fails.
			bob.close();
		}
	}

	@Test
	public void memberLocationsShowAsMarkersWhereAllowed() throws Exception {
		SecondMember bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		// The second member reports 25.05, 121.55 over the form-encoded endpoint before the main
		// user logs in, so a marker is there to be found.
		HttpResponse<String> posted = HTTP.send(HttpRequest.newBuilder(URI.create(server.url() + "/v1/me/update_location?pass_key=" + bob.passKey))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("lat=25.05&lng=121.55"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, posted.statusCode());
		// The stored location stays on the server after this session closes; the marker check
		// below depends on that.
		bob.close();
		MainPage main = SessionTest.loginAlice(host);
		((Spinner) main.findViewById(R.id.spinner)).setSelection(2);
		// Selecting spinner item 2 should bring up the member location page.
		host.waitFor("member location page", 5000, () -> host.top() instanceof MemberLocationPage);
		GoogleMap map = mapOf(host.top());
		// Markers arrive from the server asynchronously, so the test waits for exactly one.
		host.waitFor("marker", 10000, () -> map.getMarkers().size() == 1);
		assertEquals("Bob", map.getMarkers().get(0).getTitle());
		assertEquals(25.05, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		// Finishing and pumping closes the page and resumes the main page beneath it.
		host.top().finish();
		host.pump();
		// Opens channel 102 directly. The page must end by returning to the main page with the
		// no-permission toast.
		host.open(MemberLocationPage.class, new Intent().putExtra("channel_id", "102"));
		host.waitFor("refused", 10000, () -> host.top() instanceof MainPage);
		assertEquals(host.app.getString(R.string.you_have_no_permission_to_do_this), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportLocationPreferenceStopsAndResumesReports() throws Exception {
		SecondMember bob = SecondMember.login(server.url(), "bob@example.com", "bob12345");
		try {
			SessionTest.loginAlice(host);
			LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
			host.waitFor("location requested", 10000, () -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
			setReportLocation(false);
			shadowOf(manager).simulateLocation(fix(25.0, 121.0));
			host.pump();
			// With reporting off, the injected fix must not become the app's current location.
			assertNotEquals(25.0, LocationItem.getCurrentLocation().getLat(), 1e-9);
			setReportLocation(true);
			// Turning reports back on must register a listener again, and the next fix must reach
			// the server.
			host.waitFor("location requested again", 10000, () -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
			shadowOf(manager).simulateLocation(fix(25.1, 121.1));
			host.waitFor("fix reported", 20000, () -> memberLocations(bob, server.url(), "101").length() == 1);
		} finally {
			bob.close();
		}
	}

	/** Ticks report_location on the settings page and leaves it. */
	void setReportLocation(boolean on) {
		// Opened through Host, so the page gets its full start and joins the page stack.
		PreferencesPage prefs = host.open(PreferencesPage.class, new Intent());
		((CheckBoxPreference) prefs.findPreference("report_location")).setChecked(on);
		// Finishing and pumping destroys the settings page and resumes the page that was under it.
		prefs.finish();
		host.pump();
	}
}
