/*
 * Exercises the main screen under Robolectric. main() stores the phone data and fills the two
 * category caches from the stub server through ServerClient. It then builds MainActivity, whose
 * tabs embed activities through its LocalActivityManager. The helpers find those embedded screens
 * by id, read the meetings tab's strip and pages, and drive the category chooser; the chooser's
 * result is handed back to the main screen by reflection, as the system would do it. The @Before
 * and @After pair record the live threads and then wait out those the test started, because
 * background requests write cache files that the next test would otherwise read.
 */
package com.lorvito.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvito.conference.info.MeetingCategoryInfo;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 2-6 from the main screen: its tabs, settings panel, login first and Back twice; the meetings
 * tab, the recommended and category lists, the category chooser.
 */
public class MainScreenTest extends AppTest {

	/**
	 * The threads alive when the test began; settle ignores these.
	 */
	private Set<Thread> earlier;

	/** The update question comes only where a test asks the server for a newer version. */
	@Before
	public void sameVersion() {
		// Reset for every test, because one test raises the stub's version.
		backend.version.put("version", "1.0");
		earlier = Thread.getAllStackTraces().keySet();
	}

	/** Waits until the app's threads that this test started are done (all but the endless advert
	 * rotation), so that none of them writes into the next test's cache. */
	@After
	public void settle() throws Exception {
		// A thread started during the test counts as busy while its stack text has a frame from
		// the app's package, except stacks that show whatOption. A new thread that is idle outside
		// app code passes the check, so this waits for work in progress rather than for threads to
		// end.
		waitFor(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				String stack = Arrays.toString(t.getValue());
				if (!earlier.contains(t.getKey()) && stack.contains("com.lorvito.conference.") && !stack.contains("whatOption")) {
					return false;
				}
			}
			return true;
		});
	}

	/** Stores the phone info and the category lists as StartActivity does, then opens the main screen. */
	static MainActivity main() throws Exception {
		// The stored sizes come from the emulated display's own metrics.
		DisplayMetrics m = context().getResources().getDisplayMetrics();
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_DEVICEID, "860000000000001");
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_WIDTH, m.widthPixels + "");
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_HEIGHT, m.heightPixels + "");
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_DENSITY, m.density + "");
		// Both category lists are fetched synchronously and cached before the screen is built, so
		// the strip and the chooser have data when they are created.
		ConfigCache.setConfigCache(ServerClient.excuteHttpUrl("get", "http://www.confdata.example/api/con/allCategary/list", null, null, null), "concategory.txt");
		ConfigCache.setConfigCache(ServerClient.excuteHttpUrl("get", "http://www.confdata.example/api/con/categary/list", null, null, null), "consubcategory.txt");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void login() {
		// Stores sk-ann as the session key, which the screens take as a login.
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.CON_SESSIONKEY_SHARED_PREF, DoctorPublic.SESSION_KEY, "sk-ann");
	}

	private static int icon(MainActivity main, int id) {
		return resId(((ImageView) main.findViewById(id)).getDrawable());
	}

	/** The tab's embedded activity is the screen that fills the content area. */
	private static void assertShows(MainActivity main, String id) {
		// MainActivity.linear is static. Its first child must be the decor view of the tab's
		// activity, so the check fails if another screen was left in place.
		assertSame(main.getLocalActivityManager().getActivity(id).getWindow().getDecorView(), MainActivity.linear.getChildAt(0));
	}

	private static ActivityGroup meetings(MainActivity main) {
		return (ActivityGroup) main.getLocalActivityManager().getActivity("MeetingActivity2");
	}

	/** A page of the meetings tab: "0" the recommended list, "i" the i-th chosen category. */
	private static Activity page(MainActivity main, String id) {
		return meetings(main).getLocalActivityManager().getActivity(id);
	}

	private static LinearLayout strip(MainActivity main) {
		return (LinearLayout) meetings(main).findViewById(R.id.meetliner);
	}

	private static List<String> tabs(MainActivity main) {
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < strip(main).getChildCount(); i++) {
			tabs.add(text(strip(main).getChildAt(i)));
		}
		return tabs;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Count minus footers, so a loading or no-network footer never counts as a meeting.
	 */
	private static int rows(ListView list) {
		return list.getCount() - list.getFooterViewsCount();
	}

	private static ListView loaded(Activity page, int rows) throws Exception {
		return loaded(page, R.id.listview, rows);
	}

	private static String title(ListView list, int i) {
		return text(list.getAdapter().getView(i, null, list).findViewById(R.id.tv_Title));
	}

	private static View footer(ListView list) {
		// The last adapter position; callers use it only when a footer is present.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	private static void click(ListView list, int i) {
		// Passes the row's view, with the position serving as both position and id, so listeners
		// that read the view get one.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** A row of type "1" opens its conference with its date; the notice's row opens the notice page. */
	private static void rowsOpen(MainActivity main, ListView list, int row, String conId, String date, int notice) {
		click(list, row);
		Intent conference = started(main, ConferenceActivity.class);
		assertEquals(conId, conference.getStringExtra("con_id"));
		assertEquals(date, conference.getStringExtra("date_str"));
		// The notice row must open ConDescActivity with notice_id 4.
		click(list, notice);
		assertTrue(started(main, ConDescActivity.class).getStringExtra("url").endsWith("/mp/con/notice?notice_id=4"));
	}

	private static int resId(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The next activity started, which must be of the class given. */
	private static Intent started(Activity a, Class<?> c) {
		// getNextStartedActivity removes the intent it returns, so successive calls read the
		// intents in the order they were started.
		Intent intent = started(a);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static MeetingCategoryActivity chooser(MainActivity main) throws Exception {
		// The chooser's intent is read from the main activity, where the embedded tab's start ends
		// up.
		meetings(main).findViewById(R.id.morecategory).performClick();
		MeetingCategoryActivity chooser = Robolectric.buildActivity(MeetingCategoryActivity.class,
				started(main, MeetingCategoryActivity.class)).setup().get();
		// The adapter is set only once the categories are loaded, so the helper waits for it.
		waitFor(() -> chooser.getExpandableListAdapter() != null);
		return chooser;
	}

	/** The switch of a subcategory row as the chooser's list shows it. */
	private static View toggle(MeetingCategoryActivity chooser, int group, int child) {
		// With null as convertView, each call builds a fresh row showing the current selection. A
		// view from an earlier call is not updated, which is why tests call toggle again after a
		// click.
		return chooser.getExpandableListAdapter().getChildView(group, child, false, null, chooser.getExpandableListView())
				.findViewById(R.id.btnSelected);
	}

	/** The system hands the chooser's result to the main screen, for its embedded meetings tab. */
	private static void result(MainActivity main, Activity chooser) {
		// Back and the back button both finish the chooser; its result is read only after that.
		assertTrue(chooser.isFinishing());
		// Calls Activity.dispatchActivityResult with "MeetingActivity2" as the who and BACK_CODE
		// as the request code. This routes the chooser's result code to that embedded tab, with
		// the signature of the platform the tests run on.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				from(String.class, "MeetingActivity2"), from(int.class, MeetingActivity2.BACK_CODE),
				from(int.class, shadowOf(chooser).getResultCode()), from(Intent.class, null),
				from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
	}

	@Test
	public void eachTabShowsItsScreenAndTheSettingsButtonSwapsThePanel() throws Exception {
		// Logged in first, so the card and centre tabs open at once instead of asking for a login.
		login();
		MainActivity main = main();
		// tab icon, its focused and normal image, its screen; each tab unfocuses the one before
		int[][] tabs = { { R.id.imageView1, R.drawable.nav_meeting_focus, R.drawable.nav_meeting_normal },
				{ R.id.imageView2, R.drawable.nav_collect_focus, R.drawable.nav_collect_normal },
				{ R.id.imageView3, R.drawable.nav_card_focus, R.drawable.nav_card_normal },
				{ R.id.imageView4, R.drawable.nav_center_focus, R.drawable.nav_center_normal } };
		String[] screens = { "MeetingActivity2", "CollectActivity", "ExpertListActivity", "UserTabActivity" };
		assertShows(main, screens[0]);
		// The order 1, 2, 3, 0 makes each step leave the tab before it; for the last step, before
		// wraps round to 3.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			int before = i == 0 ? 3 : i - 1;
			main.findViewById(tabs[i][0]).performClick();
			assertShows(main, screens[i]);
			assertEquals(tabs[i][1], icon(main, tabs[i][0]));
			assertEquals(tabs[before][2], icon(main, tabs[before][0]));
			// only the business cards hide the header
			assertEquals(i == 2 ? View.GONE : View.VISIBLE, main.findViewById(R.id.relativeLayout1).getVisibility());
		}

		// The first press hides linear and shows linear_setting holding SettingActivity's view;
		// the second press swaps them back.
		main.findViewById(R.id.btnSet).performClick();
		LinearLayout panel = MainActivity.linear_setting;
		assertEquals(View.GONE, MainActivity.linear.getVisibility());
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertSame(main.getLocalActivityManager().getActivity("SettingActivity").getWindow().getDecorView(), panel.getChildAt(0));
		main.findViewById(R.id.btnSet).performClick();
		assertEquals(View.VISIBLE, MainActivity.linear.getVisibility());
		assertEquals(View.GONE, panel.getVisibility());
		// a tab tap hides the open panel, and the next press shows it again
		main.findViewById(R.id.btnSet).performClick();
		// The tab tap here comes while the panel is open.
		main.findViewById(R.id.imageView1).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		main.findViewById(R.id.btnSet).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void accountTabsOpenTheLoginDialogFirstAndTheTabThatAskedAfterALogin() throws Exception {
		MainActivity main = main();
		// imageView3 is the business card tab. Without a login it starts the dialog and embeds
		// nothing yet.
		main.findViewById(R.id.imageView3).performClick();
		Intent login = started(main, LoginAndRegisterDialogActivity.class);
		assertNull(main.getLocalActivityManager().getActivity("ExpertListActivity"));
		login();
		// The result code 0 is RESULT_CANCELED, and the stored key alone leads to the tab that
		// asked.
		shadowOf(main).receiveResult(login, 0, null);
		assertShows(main, "ExpertListActivity");
		assertEquals("businesscard", main.getLocalActivityManager().getActivity("ExpertListActivity").getIntent().getStringExtra("intent_code"));

		// without a login the meetings tab comes back
		SharedPrefUtil.clearSharedPrefData(context(), DoctorPublic.CON_SESSIONKEY_SHARED_PREF);
		// The centre tab, now asked for with no key stored.
		main.findViewById(R.id.imageView4).performClick();
		login = started(main, LoginAndRegisterDialogActivity.class);
		shadowOf(main).receiveResult(login, 0, null);
		assertShows(main, "MeetingActivity2");
		assertEquals(R.drawable.nav_meeting_focus, icon(main, R.id.imageView1));
		assertEquals(R.drawable.nav_center_normal, icon(main, R.id.imageView4));

		// no network: no dialog, a word instead
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.imageView2).performClick();
		// No activity starts at all.
		assertNull(started(main));
		assertEquals("网络不给力！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceReportsTheClosingWithTheStoredOpenLogIdAndExits() throws Exception {
		// openApp reports the start off the main thread and stores the open log id it gets back,
		// so the test waits for that id.
		AnylysisUtil.openApp(context());
		waitFor(() -> SharedPrefUtil.getSharedPrefData(context(), DoctorPublic.OPEN_LOG_ID, null) != null);
		String openLogId = SharedPrefUtil.getSharedPrefData(context(), DoctorPublic.OPEN_LOG_ID, null);
		MainActivity main = main();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		AtomicBoolean exited = new AtomicBoolean();
		// System.exit is turned into a SecurityException while the exit is recorded, so the test
		// JVM lives on. The empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited.set(true);
				throw new SecurityException("the test JVM stays");
			}
		});
		try {
			// The first Back is consumed and only shows the toast; the screen keeps running.
			assertTrue(main.dispatchKeyEvent(back));
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(main.isFinishing());
			assertTrue(main.dispatchKeyEvent(back));
			// The second Back leads to System.exit, which the test waits for instead of checking
			// at once.
			waitFor(() -> exited.get());
		} finally {
			// Cleared in finally, so later tests run without this manager.
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());
		// Exactly one closing report, carrying the id that openApp stored.
		assertEquals(1, backend.closings.size());
		assertEquals(openLogId, backend.closings.get(0).get("openLogId"));
	}

	@Test
	public void meetingsTabShowsTheSavedCategoriesAndATabSelectsItsPage() throws Exception {
		MainActivity main = main();
		// After the recommended tab come the five saved categories, in reverse of their saved
		// order.
		assertEquals(Arrays.asList("推荐", "Nursing Care", "General Surgery", "Orthopaedics", "Neurology", "Cardiology"), tabs(main));
		// With no saved choice, the first five subcategory ids are saved, each followed by a
		// semicolon, with the names in the same order.
		assertEquals("11;12;21;22;31;", ConfigCache.getConfigCache("selectedconcategory.txt"));
		assertEquals("Cardiology;Neurology;Orthopaedics;General Surgery;Nursing Care;", ConfigCache.getConfigCache("selectedconcategoryname.txt"));
		LinearLayout strip = strip(main);
		ViewPager pager = (ViewPager) meetings(main).findViewById(R.id.vPager);
		int blue = main.getResources().getColor(R.color.sblue);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(blue, ((TextView) strip.getChildAt(0)).getCurrentTextColor());
		// Tab 5 is Cardiology, whose id 11 was saved first and is therefore shown last.
		strip.getChildAt(5).performClick();
		assertEquals(5, pager.getCurrentItem());
		assertEquals(blue, ((TextView) strip.getChildAt(5)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) strip.getChildAt(0)).getCurrentTextColor());
		Activity cardiology = page(main, "5");
		assertEquals("11", cardiology.getIntent().getStringExtra("cat_id"));
		// The page's decor view is a direct child of the pager.
		assertEquals(pager, cardiology.getWindow().getDecorView().getParent());
		// a swipe to another page colours its tab
		pager.setCurrentItem(2);
		assertEquals(blue, ((TextView) strip.getChildAt(2)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) strip.getChildAt(5)).getCurrentTextColor());
	}

	@Test
	public void theChooserShowsAndChangesTheSavedChoiceAndTheStripFollowsIt() throws Exception {
		MainActivity main = main();
		MeetingCategoryActivity chooser = chooser(main);
		ExpandableListAdapter list = chooser.getExpandableListAdapter();
		// Three groups, and group 1's first child is Orthopaedics.
		assertEquals(3, list.getGroupCount());
		assertEquals("Orthopaedics", ((MeetingCategoryInfo) list.getChild(1, 0)).getName());
		// open marks a selected switch and close an unselected one.
		assertEquals(R.drawable.open, resId(toggle(chooser, 0, 1).getBackground()));
		// Deselecting Neurology removes "12;" and "Neurology;" and leaves the other entries in
		// their order.
		toggle(chooser, 0, 1).performClick();
		assertEquals("11;21;22;31;", ConfigCache.getConfigCache("selectedconcategory.txt"));
		assertEquals("Cardiology;Orthopaedics;General Surgery;Nursing Care;", ConfigCache.getConfigCache("selectedconcategoryname.txt"));
		assertEquals(R.drawable.close, resId(toggle(chooser, 0, 1).getBackground()));
		toggle(chooser, 0, 1).performClick();
		toggle(chooser, 1, 0).performClick();
		// Reselecting appends at the end instead of restoring the old place. Neurology's 12 comes
		// back after 31, and Orthopaedics' 21 is gone.
		assertEquals("11;22;31;12;", ConfigCache.getConfigCache("selectedconcategory.txt"));
		assertEquals("Cardiology;General Surgery;Nursing Care;Neurology;", ConfigCache.getConfigCache("selectedconcategoryname.txt"));
		// Back is consumed and sets BACK_CODE as the result code.
		assertTrue(chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(MeetingActivity2.BACK_CODE, shadowOf(chooser).getResultCode());
		result(main, chooser);
		// The strip is rebuilt from the new saved order, reversed: 12 was saved last, so Neurology
		// comes right after the recommended tab.
		assertEquals(Arrays.asList("推荐", "Neurology", "Nursing Care", "General Surgery", "Cardiology"), tabs(main));
		assertEquals("12", page(main, "1").getIntent().getStringExtra("cat_id"));
		// Page 1 loads Neurology's meetings: one row, Brain Forum.
		assertEquals("Brain Forum", title(loaded(page(main, "1"), 1), 0));
	}

	@Test
	public void theChooserTellsAWholeIdAndNameFromAPartOfAnother() throws Exception {
		List<Map<String, String>> nursing = backend.subs.get(2);
		// Added to group 2 after its first child. The finally block clears positions 1 and 2 to
		// remove both.
		nursing.add(Map.of("ID", "1", "NAME", "Dermatology"));
		nursing.add(Map.of("ID", "14", "NAME", "Lunar Dermatology"));
		try {
			MainActivity main = main();
			MeetingCategoryActivity chooser = chooser(main);
			// "1" is a part of "11;", and "Dermatology;" of "Lunar Dermatology;"
			toggle(chooser, 2, 1).performClick();
			// Selecting ids 1 and then 14 appends both, in that order.
			toggle(chooser, 2, 2).performClick();
			assertEquals("11;12;21;22;31;1;14;", ConfigCache.getConfigCache("selectedconcategory.txt"));
			// Deselecting id 1 must remove only the whole "1;" entry, not the start of "11;". Its
			// name removal must likewise leave "Lunar Dermatology;" intact.
			toggle(chooser, 2, 1).performClick();
			assertEquals("11;12;21;22;31;14;", ConfigCache.getConfigCache("selectedconcategory.txt"));
			assertEquals("Cardiology;Neurology;Orthopaedics;General Surgery;Nursing Care;Lunar Dermatology;",
					ConfigCache.getConfigCache("selectedconcategoryname.txt"));
			chooser.findViewById(R.id.btnback).performClick();
			result(main, chooser);
			// Id 14 was saved last, so it leads the strip.
			assertEquals("Lunar Dermatology", tabs(main).get(1));
			assertEquals("14", page(main, "1").getIntent().getStringExtra("cat_id"));
		} finally {
			nursing.subList(1, 3).clear();
		}
	}

	@Test
	public void deselectingEveryCategoryOfASavedChoiceBringsTheFirstFiveBack() throws Exception {
		// A saved choice of two categories, stored before the screen is built.
		ConfigCache.setConfigCache("12;22;", "selectedconcategory.txt");
		ConfigCache.setConfigCache("Neurology;General Surgery;", "selectedconcategoryname.txt");
		MainActivity main = main();
		// Reversed, so General Surgery comes before Neurology.
		assertEquals(Arrays.asList("推荐", "General Surgery", "Neurology"), tabs(main));
		MeetingCategoryActivity chooser = chooser(main);
		// Group 0, child 0 is not in the saved choice, so it shows close.
		assertEquals(R.drawable.close, resId(toggle(chooser, 0, 0).getBackground()));
		// Deselecting the two saved categories leaves the choice empty.
		toggle(chooser, 0, 1).performClick();
		toggle(chooser, 1, 1).performClick();
		assertEquals("", ConfigCache.getConfigCache("selectedconcategory.txt"));
		chooser.findViewById(R.id.btnback).performClick();
		assertEquals(MeetingActivity2.BACK_CODE, shadowOf(chooser).getResultCode());
		result(main, chooser);
		// An empty choice falls back to the five defaults, which gives five category tabs plus the
		// recommended one.
		assertEquals(6, tabs(main).size());
		assertEquals("11;12;21;22;31;", ConfigCache.getConfigCache("selectedconcategory.txt"));
	}

	@Test
	public void recommendedListLoadsTheNextPageAtTheBottomUntilTheTotalAndOffersTheUpdate() throws Exception {
		// A newer version on the stub, so the update question appears.
		backend.version.put("version", "2.0");
		MainActivity main = main();
		Activity recommended = page(main, "0");
		// The first page has 20 rows, followed by a loading footer.
		ListView list = loaded(recommended, 20);
		assertEquals("Heart Congress 2014", title(list, 0));
		assertEquals(1, list.getFooterViewsCount());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("是否更新最新版本2.0?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		View scroll = recommended.findViewById(R.id.scrollView);
		// Scrolling the outer scroll view to the list's bottom asks for page two. Its 5 rows reach
		// the total of 25, so the footer goes.
		scroll.scrollTo(0, list.getBottom());
		loaded(recommended, 25);
		assertEquals("Cardiology Forum 22", title(list, 24));
		assertEquals(0, list.getFooterViewsCount());
		// at the total no further page is asked for, though the server would have one more
		Map<String, String> late = new HashMap<String, String>(backend.meetings.get(0));
		late.put("id", "300");
		backend.meetings.add(late);
		try {
			scroll.scrollTo(0, 0);
			scroll.scrollTo(0, list.getBottom());
			// Runs the main looper's pending tasks, so any request a scroll posted would have run
			// before the count is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(25, rows(list));
			assertEquals(0, list.getFooterViewsCount());
		} finally {
			backend.meetings.remove(late);
		}
	}

	@Test
	public void aTapOnAnAdvertOrARowOpensItsPage() throws Exception {
		MainActivity main = main();
		Activity recommended = page(main, "0");
		ViewGroup dots = (ViewGroup) recommended.findViewById(R.id.layout_circle_images);
		// One dot per advert, three in all.
		waitFor(() -> dots.getChildCount() == 3);
		ViewPager slides = (ViewPager) recommended.findViewById(R.id.image_slide_page);
		TextView title = (TextView) recommended.findViewById(R.id.tvSlideTitle);
		ImageView slide = (ImageView) ((ViewGroup) slides.getChildAt(0)).getChildAt(0);
		assertNotNull(slide.getDrawable());
		// Moving to slide 1 updates the title and moves the focus dot.
		slides.setCurrentItem(1);
		assertEquals("Call for papers", text(title));
		assertEquals(R.drawable.circle_focus, resId(((ViewGroup) dots.getChildAt(1)).getChildAt(0).getBackground()));
		assertEquals(R.drawable.circle_normal, resId(((ViewGroup) dots.getChildAt(0)).getChildAt(0).getBackground()));
		// The click on slide 0's image opens the pager's current advert, slide 1's notice link, in
		// a browser.
		slide.performClick();
		Intent link = started(main);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(backend.url() + "/mp/con/notice?notice_id=4", link.getDataString());
		slides.setCurrentItem(0);
		assertEquals("Heart Congress 2014", text(title));
		slide.performClick();
		assertEquals("1", started(main, ConferenceActivity.class).getStringExtra("con_id"));

		// Row 1 is conference 2 and row 2 the notice.
		rowsOpen(main, loaded(recommended, 20), 1, "2", "2014-07-03", 2);
		// the rotation's thread ends with the page
		meetings(main).getLocalActivityManager().destroyActivity("0", true);
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(
				t -> !earlier.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("MeetingRecommandActivity")));
	}

	@Test
	public void aCategoryListShowsItsMeetingsAndLoadsTheRestWhenScrolledToTheEnd() throws Exception {
		MainActivity main = main();
		// Tab 5 is Cardiology.
		strip(main).getChildAt(5).performClick();
		Activity cardiology = page(main, "5");
		ListView list = loaded(cardiology, 20);
		// The first reply is cached in meeting1111.txt with a total of 24, which bounds the
		// paging.
		assertTrue(ConfigCache.getConfigCache("meeting1111.txt").contains("\"total\":24"));
		assertEquals(1, list.getFooterViewsCount());
		// Page two adds the last 4 rows.
		drag(list);
		loaded(cardiology, 24);
		assertEquals("Cardiology Forum 22", title(list, 23));
		assertEquals(0, list.getFooterViewsCount());
		// A drag at the total adds nothing.
		drag(list);
		assertEquals(24, rows(list));
		// Row 0 is conference 1 and row 1 the notice.
		rowsOpen(main, list, 0, "1", "2014-06-12", 1);
	}

	@Test
	public void theCachedListsShowFirstOnTheNextOpen() throws Exception {
		// The first open writes both lists to the cache; each wait makes sure the file is filled
		// before it is edited.
		main();
		String[] files = { "meetingrecommand.txt", "meeting1111.txt" };
		for (String file : files) {
			waitFor(() -> ConfigCache.getConfigCache(file).contains("Heart Congress 2014"));
			// Marks the cached copy, so the next open shows whether it read the cache.
			ConfigCache.setConfigCache(ConfigCache.getConfigCache(file).replace("Heart Congress 2014", "Cached"), file);
		}
		// A second main screen shows the cached lists before the server answers.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView[] lists = { loaded(page(again, "0"), 20), loaded(page(again, "5"), 20) };
		for (ListView list : lists) {
			assertEquals("Cached", title(list, 0));
		}
		// then the server's copy
		for (ListView list : lists) {
			waitFor(() -> title(list, 0).equals("Heart Congress 2014"));
		}
		// a blank reply keeps the saved list
		backend.empty.add("/api/con/list");
		try {
			loaded(page(Robolectric.buildActivity(MainActivity.class).setup().get(), "5"), 20);
			// settle waits for the refresh to finish before the cache file is read.
			settle();
			assertTrue(ConfigCache.getConfigCache("meeting1111.txt").contains("Heart Congress 2014"));
		} finally {
			backend.empty.clear();
		}
	}

	@Test
	public void withoutNetworkBothListsShowTheFooterAndATapLoadsOnceTheNetworkIsBack() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(manager);
		// The active network is kept so it can be restored.
		NetworkInfo online = manager.getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		MainActivity main = main();
		String[] pages = { "0", "5" };
		for (String id : pages) {
			ListView list = (ListView) page(main, id).findViewById(R.id.listview);
			// Without a network no rows load, and each list shows only the no-network footer.
			waitFor(() -> list.getAdapter() != null && list.getFooterViewsCount() == 1);
			assertEquals(0, rows(list));
			assertEquals(main.getString(R.string.c_nonet), text(footer(list)));
			// A tap on that footer with no network only repeats the toast.
			footer(list).performClick();
			assertEquals(main.getString(R.string.c_nonet), ShadowToast.getTextOfLatestToast());
		}
		network.setActiveNetworkInfo(online);
		// the server out of reach: a retry, and a list opened then, end with the footer again
		System.setProperty("conference.server", "http://127.0.0.1:1");
		// A second main screen is built while the server cannot be reached.
		try {
			MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
			for (String id : pages) {
				// Retries from the first screen's lists.
				ListView list = (ListView) page(main, id).findViewById(R.id.listview);
				footer(list).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				ListView first = (ListView) page(again, id).findViewById(R.id.listview);
				// Both the retried list and the newly opened one end with a TextView footer.
				waitFor(() -> footer(list) instanceof TextView && first.getAdapter() != null && first.getFooterViewsCount() == 1);
				assertEquals(main.getString(R.string.c_nonet), text(footer(first)));
			}
		} finally {
			System.setProperty("conference.server", backend.url());
		}
		// With the stub back, a tap loads the first page, and a LinearLayout loading footer
		// follows because more pages remain.
		for (String id : pages) {
			ListView list = (ListView) page(main, id).findViewById(R.id.listview);
			footer(list).performClick();
			loaded(page(main, id), 20);
			assertEquals(1, list.getFooterViewsCount());
			assertTrue(footer(list) instanceof LinearLayout);
		}
	}
}
