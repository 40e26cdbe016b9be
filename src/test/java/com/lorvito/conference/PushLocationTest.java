/*
 * Drives the app from its manifest launch intent through StartActivity to MainActivity, then
 * checks the push receiver, the daily location fix and what reaches the server. A Robolectric
 * shadow of Geocoder returns whatever address list the test has stored in a static field, and
 * deviceAt sets that list together with the GPS last known location. Before each test an HTTP
 * server on a free local port serves the backend handler behind a filter that logs each request's
 * path, query and form body, and conference.server is pointed at it. After the test the property
 * goes back to the backend's url. call and find search that log by path prefix.
 */
package com.lorvito.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Push messages and the daily location, from the app's launch. */
@Config(shadows = PushLocationTest.DeviceGeocoder.class)
public class PushLocationTest extends AppTest {

	/** The device's geocoder: the address it finds for any place. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static so deviceAt can set the answer before the app creates its own Geocoder; an empty
		 * list means no address is found.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Ignores the coordinates and max: every lookup gets the same list back.
			return found;
		}
	}

	/** Every call the app makes to the backend replacement: its query and form, decoded. */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Created anew for each test by record and stopped by stopRecording.
	 */
	private HttpServer recorder;

	@Before
	public void record() throws IOException {
		// Port 0 lets the system pick a free port, read back below; backlog 0 takes the system
		// default.
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", backend).getFilters().add(new Filter() {
			public void doFilter(HttpExchange x, Chain chain) throws IOException {
				// The body stream can be read only once, so it is read in full here and handed on
				// to the handler again as a fresh stream.
				byte[] body = x.getRequestBody().readAllBytes();
				// Query and body are joined with & and decoded together, so form fields read like
				// query fields; with no query, getRawQuery() is null and the entry holds the text
				// null& after the path.
				calls.add(x.getRequestURI().getPath() + "?" + URLDecoder.decode(x.getRequestURI().getRawQuery() + "&" + new String(body, "UTF-8"), "UTF-8"));
				// A null output stream keeps the exchange's own response stream.
				x.setStreams(new ByteArrayInputStream(body), null);
				chain.doFilter(x);
			}

			public String description() {
				return "records the app's calls";
			}
		});
		recorder.start();
		// Set only after start, when the chosen port is known.
		System.setProperty("conference.server", "http://127.0.0.1:" + recorder.getAddress().getPort());
	}

	@After
	public void stopRecording() {
		recorder.stop(0);
		// Gives later tests the backend's own url again.
		System.setProperty("conference.server", backend.url());
	}

	/**
	 * Waits for the first logged entry starting with path, so a path that is a prefix of a longer
	 * one also matches.
	 */
	private String call(String path) throws Exception {
		waitFor(() -> find(path) != null);
		return find(path);
	}

	private String find(String path) {
		// A synchronized list must be locked by hand while iterated, because the server thread
		// adds entries at the same time.
		synchronized (calls) {
			for (String c : calls)
				if (c.startsWith(path))
					return c;
		}
		return null;
	}

	/** The device's last known place and the address its geocoder finds there. */
	private void deviceAt(double latitude, double longitude, String province, String city) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		// Stamped with the current time and stored as the GPS provider's last fix.
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Address a = new Address(Locale.getDefault());
		a.setAdminArea(province);
		a.setLocality(city);
		// Replaces the geocoder's answer with this single address.
		DeviceGeocoder.found = Collections.singletonList(a);
	}

	/** The launch as the manifest declares it, followed to the main screen. */
	private MainActivity launch() throws Exception {
		// The intent is resolved from the manifest, so StartActivity is reached the way a launcher
		// would reach it.
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		// The intent StartActivity queued is consumed here and built into a live MainActivity.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
	}

	private static String pref(String key) {
		// A null default makes an unset key read as null.
		return SharedPrefUtil.getSharedPrefData(context(), key, null);
	}

	@Test
	public void theMainScreenHandsThePushClientIdToTheServer() throws Exception {
		launch();
		String clientId = SharedPrefUtil.getClientId(context());
		waitFor(() -> backend.pushIds.containsKey(clientId));
		String pushId = null;
		// Keeps the clientid extra of the last PUSH broadcast; with none, pushId stays null and
		// the assertion fails unless the server stored null too.
		for (Intent sent : shadowOf((Application) context()).getBroadcastIntents())
			if ("com.lorvito.conference.PUSH".equals(sent.getAction()))
				pushId = sent.getStringExtra("clientid");
		assertEquals(pushId, backend.pushIds.get(clientId));
	}

	@Test
	public void aPayloadOpensItsConferenceAndACellStatusIsLogged() throws Exception {
		Intent push = new Intent("com.lorvito.conference.PUSH").setPackage(context().getPackageName());
		// The payload ends in /conference/2, so the started activity is expected to get "2" as
		// con_id.
		context().sendBroadcast(new Intent(push).putExtra("action", 10001).putExtra("payload", "http://example/conference/2".getBytes()));
		waitFor(() -> shadowOf((Application) context()).peekNextStartedActivity() != null);
		Intent open = shadowOf((Application) context()).getNextStartedActivity();
		assertEquals(ConferenceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("con_id"));
		context().sendBroadcast(new Intent(push).putExtra("action", 10004).putExtra("cell", "bound"));
		// The second entry under this tag is expected to be the cell status line.
		waitFor(() -> ShadowLog.getLogsForTag("abc").size() == 2);
		assertEquals("BIND_CELL_STATUS:bound", ShadowLog.getLogsForTag("abc").get(1).msg);
		// a payload that names no conference opens nothing
		context().sendBroadcast(new Intent(push).putExtra("action", 10001).putExtra("payload", "Welcome".getBytes()));
		// A third entry shows the Welcome payload was handled before checking that nothing was
		// started.
		waitFor(() -> ShadowLog.getLogsForTag("abc").size() == 3);
		assertNull(shadowOf((Application) context()).getNextStartedActivity());
	}

	@Test
	public void theFirstStartOfADayStoresThePlaceThatLoginAndTheOpeningReportSend() throws Exception {
		deviceAt(30.25, 120.17, "Zhejiang", "Hangzhou");
		MainActivity main = launch();
		// DAY is waited on as the sign that the place has been stored.
		waitFor(() -> pref(DoctorPublic.DAY) != null);
		assertEquals("Zhejiang", pref(DoctorPublic.PROVINCE));
		assertEquals("Hangzhou", pref(DoctorPublic.CITY));
		// LOCATIONX holds the longitude, 120.17, and LOCATIONY the latitude, 30.25, both as
		// strings.
		assertEquals("120.17", pref(DoctorPublic.LOCATIONX));
		assertEquals("30.25", pref(DoctorPublic.LOCATIONY));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "", pref(DoctorPublic.DAY));

		main.findViewById(R.id.btnSet).performClick();
		// The settings screen is an embedded activity, reached through MainActivity's local
		// activity manager.
		main.getLocalActivityManager().getActivity("SettingActivity").findViewById(R.id.tvuserLogin).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.loginName)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.loginPass)).setText("ann123");
		login.findViewById(R.id.login_btn).performClick();
		String sent = call("/rest/passport/login");
		// Province and city are sent joined with no separator: Zhejiang and Hangzhou give
		// ZhejiangHangzhou.
		assertTrue(sent, sent.contains("location=ZhejiangHangzhou") && sent.contains("location_x=120.17") && sent.contains("location_y=30.25"));

		// Clearing the log means the openapp call found below comes from the second launch.
		calls.clear();
		launch();
		assertTrue(call("/rest/app/openapp").contains("open_address=ZhejiangHangzhou"));
	}

	@Test
	public void theLocationStartsOnlyOnTheFirstMainScreenOfTheDay() throws Exception {
		String today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.DAY, today);
		deviceAt(39.9, 116.4, "Beijing", "Beijing");
		// Threads alive before the launch are remembered so that new ones can be told apart.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		launch();
		// until MainActivity's day check has run on its thread (a thread not yet running has no frames)
		waitFor(() -> {
			// Returns false while any new thread has not started (no frames) or still has
			// MainActivity on its stack.
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				if (!before.contains(t.getKey()) && (t.getValue().length == 0 || Arrays.toString(t.getValue()).contains("MainActivity")))
					return false;
			return true;
		});
		// The stored day already equals today, so no place is expected.
		assertNull(pref(DoctorPublic.LOCATIONX));

		// Stores 1, or 2 when today is the 1st, so the stored day never matches today.
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.DAY, today.equals("1") ? "2" : "1");
		launch();
		// Both must hold: DAY rewritten to today and a longitude stored.
		waitFor(() -> today.equals(pref(DoctorPublic.DAY)) && pref(DoctorPublic.LOCATIONX) != null);
		assertEquals("116.4", pref(DoctorPublic.LOCATIONX));
		assertEquals("Beijing", SharedPrefUtil.getLocationAddress(context()));
	}
}
