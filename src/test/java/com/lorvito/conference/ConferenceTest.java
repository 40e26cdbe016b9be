/*
 * Drives the conference home screen through Robolectric. conference(row) stores the phone size,
 * builds the main screen and taps a row of the recommended list. It then starts the
 * ConferenceActivity that the tap asked for, so every test begins on the screen the app itself
 * would show. The other helpers tap grid items, answer the login dialog and read texts,
 * backgrounds and the banner. The PageView shadow, registered in the class's @Config, keeps the
 * WebView of the latest loadUrl in a static field; every load overwrites it, so a read must follow
 * the load it checks. Tests that point "conference.server" elsewhere restore backend.url() in
 * finally, so later tests reach the stub server again.
 */
package com.lorvito.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 7 to 12: the conference home that a meeting row opens, its grid and the screens it opens. */
@Config(shadows = ConferenceTest.PageView.class)
public class ConferenceTest extends AppTest {

	/** Keeps the WebView that last loaded a page, so a test can see what the screen loads. */
	@Implements(WebView.class)
	public static class PageView extends ShadowWebView {
		/**
		 * Static, so a test can reach the view without holding the activity. It keeps whichever
		 * WebView called loadUrl most recently, across all activities, and nothing here clears it
		 * between tests.
		 */
		static WebView last;
		/**
		 * Robolectric injects the WebView that this shadow belongs to, which is what last must
		 * hold.
		 */
		@RealObject
		WebView real;

		/**
		 * Replaces loadUrl for every WebView in these tests. Recording the view first and then
		 * calling super keeps the parent shadow's bookkeeping working, so getLastLoadedUrl still
		 * answers.
		 */
		@Implementation
		protected void loadUrl(String url) {
			last = real;
			super.loadUrl(url);
		}
	}

	/** The conference of the recommended list's row, opened as the list opens it. */
	static ConferenceActivity conference(int row) throws Exception {
		// what StartActivity stores of the phone
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_WIDTH, "320");
		// Stored before the main screen is built, so that its screens find these values when they
		// are created.
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_HEIGHT, "480");
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_DENSITY, "1.0");
		// setup() takes the activity through resume, so the tabs and their embedded activities
		// exist before the lookup below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The meetings tab is itself an ActivityGroup, and its child "0" is the recommended list,
		// two LocalActivityManagers down.
		Activity list = ((ActivityGroup) main.getLocalActivityManager().getActivity("MeetingActivity2")).getLocalActivityManager().getActivity("0");
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// The rows arrive from a background request, so the tap waits until the adapter holds more
		// than row items; for row 0 that means at least one.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > row);
		shadowOf(rows).performItemClick(row);
		// The list starts the conference itself, so the intent is read from the list's shadow and
		// not from the main screen's.
		return start(ConferenceActivity.class, shadowOf(list).getNextStartedActivity());
	}

	/**
	 * Checks the class named by the intent before building it. A tap that opened the wrong screen
	 * then fails here with both class names, not later on a cast.
	 */
	static <T extends Activity> T start(Class<? extends T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Returns the intent that the tap on grid position item started. getNextStartedActivity
	 * consumes it, so the next call returns the one after.
	 */
	static Intent grid(Activity conference, int item) {
		shadowOf((GridView) conference.findViewById(R.id.gridView)).performItemClick(item);
		return shadowOf(conference).getNextStartedActivity();
	}

	/** The login dialog that the activity asked for: the user logs in as key and it closes. */
	static void logIn(Activity activity, String key) {
		// The screen asks for a login with startActivityForResult. The request is consumed here,
		// so each logIn call must match exactly one request.
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginAndRegisterDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
		// The key is stored before the result is delivered, because the result comes back as
		// RESULT_CANCELED with no data. The screen still carries on after it, so the stored key,
		// not the result code, is what marks the login.
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.CON_SESSIONKEY_SHARED_PREF, DoctorPublic.SESSION_KEY, key);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * getCreatedFromResId gives the resource the background was made from, so tests compare it
	 * with R.drawable ids.
	 */
	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * The pager gets its one page only after the banner request returns. That page's first child
	 * is the TextView whose text joins the name and the date with a blank line between them.
	 */
	static String banner(ConferenceActivity home) throws Exception {
		ViewPager pager = (ViewPager) home.findViewById(R.id.adv_slide);
		waitFor(() -> pager.getChildCount() == 1);
		return ((TextView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void theConferenceHomeShowsItsBannerAndCollectsAfterALogin() throws Exception {
		ConferenceActivity home = conference(0);
		assertEquals("Heart Congress 2014\n\n2014-06-12", banner(home));
		// the 96x32 banner, fetched off the main thread, sizes the pager
		assertFalse(onMainThread.contains("/img/banner_320x120.png"));
		// The pager's height is set from the fetched image and the stored screen size, so a fetch
		// that went wrong shows up here as another height.
		assertEquals(37, home.findViewById(R.id.adv_slide).getLayoutParams().height);

		View collect = home.findViewById(R.id.addcon);
		// Collecting needs a login, so this tap first opens the login dialog. logIn answers it,
		// and only then does the collect request run.
		collect.performClick();
		logIn(home, "sk-bob");
		// The request and its toast come off the main thread, hence the wait.
		waitFor(() -> "\u6536\u85cf\u4f1a\u8bae\u6210\u529f!".equals(ShadowToast.getTextOfLatestToast()));
		// The backend's collected map now holds conference "1" under key "2".
		assertTrue(backend.collected.get("2").contains("1"));
		// The choice is also cached per conference, in con_collect1.txt; the next open reads it
		// there to pick the button image.
		assertEquals("true", ConfigCache.getConfigCache("con_collect1.txt"));
		assertEquals(R.drawable.removecon, background(collect));

		// A fresh screen built from the same intent must show removecon straight away, read from
		// that cache, with no second login because the session key is still stored.
		ConferenceActivity again = start(ConferenceActivity.class, home.getIntent());
		View cancel = again.findViewById(R.id.addcon);
		assertEquals(R.drawable.removecon, background(cancel));
		cancel.performClick();
		waitFor(() -> "\u53d6\u6d88\u6536\u85cf\u4f1a\u8bae\u6210\u529f!".equals(ShadowToast.getTextOfLatestToast()));
		// Cancelling empties the backend's set, writes "false" to the cache and puts back the
		// addcon image.
		assertTrue(backend.collected.get("2").isEmpty());
		assertEquals("false", ConfigCache.getConfigCache("con_collect1.txt"));
		assertEquals(R.drawable.addcon, background(cancel));
	}

	@Test
	public void theBannerComesFromTheCacheAndAnUnknownConferenceShowsNone() throws Exception {
		// A cached banner reply for conference 1 with an empty banner field. The name shown below
		// is the cached one, so the screen reads this file before the server's reply could replace
		// it.
		ConfigCache.setConfigCache("{\"banner\":\"\",\"name\":\"Cached Congress\",\"errorCode\":\"0\",\"errMsg\":\"\"}", "conbanner1.txt");
		assertEquals("Cached Congress\n\n2014-06-12", banner(conference(0)));

		// an id the server does not know, as a push message may name one: first from the server, then from the cache
		for (int open = 1; open <= 2; open++) {
			// The log is cleared on each pass, so a count of exactly one belongs to this open
			// alone.
			ShadowLog.clear();
			ConferenceActivity unknown = start(ConferenceActivity.class, new Intent(context(), ConferenceActivity.class).putExtra("con_id", "999"));
			// The tag is matched exactly as the code spells it.
			waitFor(() -> ShadowLog.getLogsForTag("ConferencActivity").size() == 1);
			assertEquals("No such conference", ShadowLog.getLogsForTag("ConferencActivity").get(0).msg);
			// An unknown id adds no page, so the pager's adapter count stays at 0.
			assertEquals(0, ((ViewPager) unknown.findViewById(R.id.adv_slide)).getAdapter().getCount());
		}
	}

	@Test
	public void aServerThatDoesNotAnswerGivesTheTimeoutMessage() throws Exception {
		// Port 0 picks a free port. The socket listens with a backlog of 5 but never accepts or
		// answers, so a connection can be made while the read waits until the client gives up.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// The request URLs follow this property, so the screen now talks to the silent socket.
		System.setProperty("conference.server", "http://127.0.0.1:" + silent.getLocalPort());
		try {
			Robolectric.buildActivity(ConferenceActivity.class, new Intent().putExtra("con_id", "1")).setup();
			// Any toast ends the wait; the next line checks that it is the timeout text and not
			// some other error.
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u73af\u5883!", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restored in finally, before the socket is closed, so the other tests reach the stub
			// even when this one fails.
			System.setProperty("conference.server", backend.url());
			silent.close();
		}
	}

	@Test
	public void theGridOpensTheConferencesPages() throws Exception {
		ConferenceActivity home = conference(0);
		// Both arrays are indexed by grid position and must line up; blanks mark positions this
		// test does not open. Item 3, for example, expects a URL ending in /mp/con/org?con_id=1
		// and the c_org title.
		String[] pages = { "desc", "plan", "", "org", "", "", "", "", "company" };
		int[] titles = { R.string.c_desc, R.string.c_plan, 0, R.string.c_org, 0, 0, 0, 0, R.string.c_company };
		for (int item : new int[] { 0, 1, 3, 8 }) {
			// Position 1 opens ConPlanActivity and the others open ConDescActivity; start fails if
			// the tap opened anything else.
			Activity shown = start(item == 1 ? ConPlanActivity.class : ConDescActivity.class, grid(home, item));
			// PageView.last is the new screen's WebView, since the screen's own load is the latest
			// one.
			assertTrue(shadowOf(PageView.last).getLastLoadedUrl().endsWith("/mp/con/" + pages[item] + "?con_id=1"));
			assertEquals(home.getString(titles[item]), text(shown.getWindow().getDecorView(), R.id.title));
		}
	}

	@Test
	public void theExpertListShowsExpertsPagesAndOpensAProfile() throws Exception {
		// Grid position 2 opens the expert list. The intent is kept so the list can be started
		// twice: once against a dead server, once against the stub.
		Intent intent = grid(conference(0), 2);
		// a server out of reach: the loading view gives way to the no-network footer
		System.setProperty("conference.server", "http://127.0.0.1:1");
		// Port 1 on localhost refuses the connection, so the first request fails at once.
		try {
			ExpertListActivity failed = start(ExpertListActivity.class, intent);
			// lineargetvalue is the loading view. It goes GONE once the failure is handled, and
			// the single footer counted next is the no-network footer that takes its place.
			waitFor(() -> failed.findViewById(R.id.lineargetvalue).getVisibility() == View.GONE);
			assertEquals(1, ((ListView) failed.findViewById(R.id.listExpert)).getFooterViewsCount());
		} finally {
			System.setProperty("conference.server", backend.url());
		}
		ExpertListActivity experts = start(ExpertListActivity.class, intent);
		// 20 rows make the first page, and the one footer left is the loading footer for the next
		// page.
		ListView list = loaded(experts, R.id.listExpert, 20);
		assertEquals(1, list.getFooterViewsCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Li Wei", text(row, R.id.textName));
		assertEquals("Chief", text(row, R.id.textPosition));
		assertEquals("City Hospital", text(row, R.id.textCompany));
		// This list, opened from the grid, hides the exchange button on every row.
		assertEquals(View.GONE, row.findViewById(R.id.btnExcute).getVisibility());
		ImageView avatar = (ImageView) row.findViewById(R.id.imageView);
		// The avatar starts as the morenimg placeholder and changes once its image has been
		// fetched.
		waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.morenimg);

		// page two fails at first: the no-network footer replaces the loading one, and a tap loads it
		System.setProperty("conference.server", "http://127.0.0.1:1");
		try {
			drag(list);
			// When the last adapter item becomes a TextView, the no-network footer has replaced
			// the loading layout.
			waitFor(() -> list.getAdapter().getView(list.getCount() - 1, null, list) instanceof TextView);
		} finally {
			System.setProperty("conference.server", backend.url());
		}
		// Tapping that footer retries with the stub back. It adds rows 21 to 23, and at 23 the
		// total is reached, so no footer is left.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		loaded(experts, R.id.listExpert, 23);
		assertEquals(0, list.getFooterViewsCount());
		// Position 22 is the 23rd expert, whom the stub names "Expert 22".
		assertEquals("Expert 22", text(list.getAdapter().getView(22, null, list), R.id.textName));

		// A row tap opens the expert's profile in ConDescActivity, with the expert's user_id in
		// the URL.
		shadowOf(list).performItemClick(0);
		Intent profile = shadowOf(experts).getNextStartedActivity();
		assertEquals(ConDescActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getStringExtra("url").endsWith("/mp/con/expert?user_id=1"));
	}

	@Test
	public void theMapViewsTheAddressAndEachHallItsFloorPlan() throws Exception {
		// A copy of hall 0 with ID 4 and an empty PIC_PATH, appended to the stub's halls. The
		// finally block removes it, so later tests see only the stub's own halls.
		Map<String, String> bare = new LinkedHashMap<String, String>();
		bare.putAll(backend.halls.get(0));
		bare.put("ID", "4");
		bare.put("PIC_PATH", "");
		backend.halls.add(bare);
		try {
			// Grid position 4 opens the map screen.
			MapMainActivity map = start(MapMainActivity.class, grid(conference(0), 4));
			// Position 0 is the address row, position 1 the first hall and position 3 the hall
			// added above.
			ListView halls = loaded(map, R.id.listHall, 4);
			assertEquals("Hall A-平面图", text(halls.getAdapter().getView(1, null, halls), R.id.title));
			shadowOf(halls).performItemClick(0);
			Intent view = shadowOf(map).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// The query joins the address fields with no separator. %20 is turned back into spaces
			// so the comparison reads plainly.
			assertEquals("geo:0,0?q=BeijingBeijingChaoyang1 Expo Road", view.getData().toString().replace("%20", " "));

			shadowOf(halls).performItemClick(1);
			// A hall with a picture path opens its floor plan. The image is fetched off the main
			// thread and replaces the morenimg placeholder.
			ConPlaneImageActivity plan = start(ConPlaneImageActivity.class, shadowOf(map).getNextStartedActivity());
			ImageView image = (ImageView) plan.findViewById(R.id.imageView1);
			waitFor(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.morenimg);
			assertFalse(onMainThread.contains("/img/planA_320x480.png"));

			shadowOf(halls).performItemClick(3);
			// The added hall has an empty PIC_PATH, so the plan screen puts a TextView into
			// lineargetvalue instead of an image.
			ConPlaneImageActivity none = start(ConPlaneImageActivity.class, shadowOf(map).getNextStartedActivity());
			ViewGroup shown = (ViewGroup) none.findViewById(R.id.lineargetvalue);
			waitFor(() -> shown.getChildAt(0) instanceof TextView);
			assertEquals("该会场没有上传平面图！", ((TextView) shown.getChildAt(0)).getText().toString());

			// an address field that the server sends as null
			ConfigCache.setConfigCache(ConfigCache.getConfigCache("conhall1.txt").replace("\"Chaoyang\"", "null"), "conhall1.txt");
			// The cached hall reply now has the area as JSON null. The reopened map reads that
			// cache, and the query below drops the field rather than printing null.
			MapMainActivity noArea = start(MapMainActivity.class, map.getIntent());
			shadowOf(loaded(noArea, R.id.listHall, 4)).performItemClick(0);
			assertEquals("geo:0,0?q=BeijingBeijing1 Expo Road", shadowOf(noArea).getNextStartedActivity().getData().toString().replace("%20", " "));
		} finally {
			// Removed in finally, so the stub's halls are restored even if an assertion failed.
			backend.halls.remove(bare);
		}
	}

	@Test
	public void signUpAfterALoginMarksTheConferenceCollectedAndOpensTheNotes() throws Exception {
		ConferenceActivity home = conference(0);
		// Grid position 5 needs a login, so this tap only asks for the dialog; the sign screen
		// starts after logIn.
		grid(home, 5);
		logIn(home, "sk-bob");
		Intent intent = shadowOf(home).getNextStartedActivity();
		ConSignActivity sign = start(ConSignActivity.class, intent);
		// The URL carries the session key as ref_account.
		assertTrue(intent.getStringExtra("url").endsWith("/mp/con/sign?con_id=1&ref_account=sk-bob"));
		assertEquals(intent.getStringExtra("url"), shadowOf(PageView.last).getLastLoadedUrl());

		// The page exposes a JavaScript object named "sign". The test holds it only as an Object,
		// so saveSign is found and called by reflection, as page script would call it.
		Object script = shadowOf(PageView.last).getJavascriptInterface("sign");
		script.getClass().getMethod("saveSign", String.class).invoke(script, "Signed up");
		assertEquals("Signed up", ShadowToast.getTextOfLatestToast());
		// saveSign has also marked conference 1 as collected in the cache.
		assertEquals("true", ConfigCache.getConfigCache("con_collect1.txt"));

		// a link to another site opens in the browser, away from the page's script bridge
		WebView page = PageView.last;
		// Returning true means the WebView does not load the link itself. The last loaded URL
		// therefore stays the sign page, and an outside activity receives the link.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/"));
		assertEquals(intent.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
		assertEquals("http://other.example/", shadowOf(sign).getNextStartedActivity().getDataString());

		// The know button opens the sign-up notes for this conference.
		sign.findViewById(R.id.know).performClick();
		Intent notes = shadowOf(sign).getNextStartedActivity();
		assertEquals(ConDescActivity.class.getName(), notes.getComponent().getClassName());
		assertTrue(notes.getStringExtra("url").endsWith("/mp/con/sign/notes?con_id=1"));
	}

	@Test
	public void theAddressBookShowsEachStatusSendsARequestAndOpensAFriend() throws Exception {
		ConferenceActivity home = conference(0);
		// Grid position 6 is the address book. After logIn it starts ExpertListActivity, read
		// below from the home screen.
		grid(home, 6);
		logIn(home, "sk-bob");
		ExpertListActivity book = start(ExpertListActivity.class, shadowOf(home).getNextStartedActivity());
		ListView list = loaded(book, R.id.listExpert, 20);
		View ann = list.getAdapter().getView(0, null, list), cat = list.getAdapter().getView(1, null, list);
		assertEquals("Ann Lin", text(ann, R.id.textName));
		// Ann's row has no exchange button and shows the yjjh status image.
		assertEquals(View.GONE, ann.findViewById(R.id.btnExcute).getVisibility());
		assertEquals(R.drawable.yjjh, background(ann.findViewById(R.id.statusText)));
		View exchange = cat.findViewById(R.id.btnExcute);
		assertEquals(R.drawable.jhmp_normal, background(exchange));
		// The tap sends the friend request off the main thread, and the button hides once the
		// request is done.
		exchange.performClick();
		waitFor(() -> exchange.getVisibility() == View.GONE);
		// The request path must not appear in onMainThread.
		assertFalse(onMainThread.contains("/api/my/friend/req"));
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, exchange.getVisibility());
		// Cat's status image is now qqyf.
		assertEquals(R.drawable.qqyf, background(cat.findViewById(R.id.statusText)));
		// Cat's row shown again keeps the request
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.btnExcute).getVisibility());

		// the rows shown after a drag keep their own status: no guest has exchanged cards with Bob
		drag(list);
		// Page two adds four rows, bringing the count to 24.
		loaded(book, R.id.listExpert, 24);
		// Only the rows on screen are checked. Every guest row must show its button, so a reused
		// row view must not carry Cat's hidden button.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text(row, R.id.textName).startsWith("Guest"))
				assertEquals(View.VISIBLE, row.findViewById(R.id.btnExcute).getVisibility());
		}
		// Row 0 opens the user page of friend 1 in conference 1.
		shadowOf(list).performItemClick(0);
		assertTrue(shadowOf(book).getNextStartedActivity().getStringExtra("url").contains("/mp/con/user?con_id=1&friend_id=1"));

		// Ann answers Cat's request from the same list
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.CON_SESSIONKEY_SHARED_PREF, DoctorPublic.SESSION_KEY, "sk-ann");
		// The same grid tap from the home screen; the list now loads for Ann's session key.
		ExpertListActivity annBook = start(ExpertListActivity.class, grid(home, 6));
		ListView annList = loaded(annBook, R.id.listExpert, 20);
		// Row 1 is Cat. Seen by Ann, it shows the qqcl_normal button, which opens
		// ConAccountActivity with friend_id 3 and Ann's key as account_id.
		View handle = annList.getAdapter().getView(1, null, annList).findViewById(R.id.btnExcute);
		assertEquals(R.drawable.qqcl_normal, background(handle));
		handle.performClick();
		Intent friend = shadowOf(annBook).getNextStartedActivity();
		assertEquals(ConAccountActivity.class.getName(), friend.getComponent().getClassName());
		assertTrue(friend.getStringExtra("url").endsWith("/mp/con/friend?con_id=1&friend_id=3&account_id=sk-ann"));
	}
}
