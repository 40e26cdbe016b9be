/*
 * Robolectric tests that drive the real activities against the backend, context(), waitFor and
 * onMainThread inherited from AppTest. Most start MainActivity through main(), click a bottom
 * button and take the embedded screen from its LocalActivityManager by id. Server calls run on
 * worker threads, so assertions that follow a click poll with waitFor for an adapter, a toast or a
 * backend change. logIn answers login dialogs, and result delivers picture results to embedded
 * screens by calling ActivityGroup's dispatchActivityResult through reflection.
 */
package com.lorvito.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvito.conference.info.ExpertInfo;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 14 to 18: collect tab, business cards, user centre, settings, login and register. */
public class AccountJobsTest extends AppTest {

	/** MainActivity with the phone info that StartActivity stores, the given session key, no update. */
	private static MainActivity main(String sessionKey) {
		// The preferences are filled before buildActivity, so MainActivity finds them when it is
		// created.
		phone(sessionKey);
		// Equal to the installed 1.0, which AboutActivity shows as V1.0, so no update question
		// appears; the about test relies on the same comparison.
		backend.version.put("version", "1.0");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void phone(String sessionKey) {
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_WIDTH, "480");
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_HEIGHT, "800");
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.PHONE_PIXEL_DENSITY, "1.5");
		// An empty key means logged out; the tests compare getSessionKey with the empty string.
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.CON_SESSIONKEY_SHARED_PREF, DoctorPublic.SESSION_KEY, sessionKey);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks, lets the main looper run, and tells the latest toast. */
	private static String press(View button) {
		button.performClick();
		// idle runs the tasks posted to the main looper, so a toast posted by the click exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return toast();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static ListView loaded(Activity a, int id) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		// The adapter is set from a worker thread's reply, so the wait ends at the first non-empty
		// adapter.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Lays the whole list out and reports the scroll stopping at its last row. */
	private static void scrollToEnd(ListView list) {
		// A layout 100000 pixels tall makes every row visible. The last visible position is then
		// the last row when the scroll listener, read from AbsListView's private
		// mOnScrollListener, is told the scroll went idle.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Answers the login dialog that asker opened, then hands asker the dialog's result. */
	private static void logIn(Activity asker, String email, String password) throws Exception {
		// Consumes the recorded start; the assert fails if the asker opened anything but the login
		// dialog.
		IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
		assertEquals(LoginAndRegisterDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
		LoginAndRegisterDialogActivity dialog = Robolectric.buildActivity(LoginAndRegisterDialogActivity.class, asked.intent).setup().get();
		// login is the tag LoginAndRegisterDialogActivity gave the LoginActivity tab.
		LoginActivity login = (LoginActivity) dialog.getLocalActivityManager().getActivity("login");
		type(login.getWindow().getDecorView(), R.id.loginName, email);
		type(login.getWindow().getDecorView(), R.id.loginPass, password);
		login.findViewById(R.id.login_btn).performClick();
		// The login request runs on a worker thread, and the dialog finishes once it succeeds.
		waitFor(() -> dialog.isFinishing());
		// Hands the asker the dialog's result code and data under the asking intent, as Android
		// would on the dialog's return.
		shadowOf(asker).receiveResult(asked.intent, shadowOf((Activity) dialog).getResultCode(), shadowOf((Activity) dialog).getResultIntent());
	}

	/** Delivers a result as Android does to an embedded activity: through its group, by its id. */
	private static void result(ActivityGroup group, String id, int requestCode, Intent data) {
		// dispatchActivityResult is not public. The id selects the child, and the null caller and
		// the reason string fill the rest of the signature.
		ReflectionHelpers.callInstanceMethod(group, "dispatchActivityResult", ClassParameter.from(String.class, id),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
	}

	private static void offline() {
		// With no active network, NetworkCheck.check returns null, which the app treats as
		// offline.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void collectTabLogsInThenPagesTheCollectedConferencesAndOpensOne() throws Exception {
		// Twenty-two ids under key 1, made by 2%02d: i = 1 gives 201 and i = 22 gives 222.
		for (int i = 1; i <= 22; i++) {
			backend.collected.get("1").add(String.format("2%02d", i));
		}
		MainActivity main = main("");
		// The settings panel is first created here, while logged out; the end of the test checks
		// that it shows the later login.
		main.findViewById(R.id.btnSet).performClick();
		main.findViewById(R.id.btnSet).performClick();
		// The collect tab needs a session key, so it opens the login dialog that logIn answers.
		main.findViewById(R.id.imageView2).performClick();
		logIn(main, "ann@example.com", "ann123");
		assertEquals("sk-ann", SharedPrefUtil.getSessionKey(context()));
		assertEquals("Ann", SharedPrefUtil.getNickName(context()));
		CollectActivity collect = (CollectActivity) main.getLocalActivityManager().getActivity("CollectActivity");
		ListView list = loaded(collect, R.id.listview);
		// The first page holds 20 conferences; footer views are left out of the count.
		assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
		scrollToEnd(list);
		// The wait ends once page two is appended and the count, footer included, reaches 24.
		waitFor(() -> list.getAdapter().getCount() == 24);
		shadowOf(list).performItemClick(23);
		Intent open = shadowOf(collect).getNextStartedActivity();
		assertEquals(ConferenceActivity.class.getName(), open.getComponent().getClassName());
		// Position 23 opens the last collected conference, 222, with its name as the conName
		// extra.
		assertEquals("222", open.getStringExtra("con_id"));
		assertEquals("Cardiology Forum 22", open.getStringExtra("conName"));
		// the settings panel, first shown before the login, shows it now
		main.findViewById(R.id.btnSet).performClick();
		SettingActivity settings = (SettingActivity) main.getLocalActivityManager().getActivity("SettingActivity");
		assertEquals("Ann", ((TextView) settings.findViewById(R.id.nickname)).getText().toString());
		assertEquals(View.GONE, shown(settings, R.id.tvuserLogin));
	}

	@Test
	public void businessCardsPageTwoHoldsTheRestOfTheFolderAndAskOpensTheRequests() throws Exception {
		MainActivity main = main("sk-ann");
		// imageView3 is the card folder tab. The session key is already stored, so no login is
		// asked.
		main.findViewById(R.id.imageView3).performClick();
		ExpertListActivity cards = (ExpertListActivity) main.getLocalActivityManager().getActivity("ExpertListActivity");
		ListView list = loaded(cards, R.id.listExpert);
		assertEquals("名片夹", ((TextView) cards.findViewById(R.id.textTitle)).getText().toString());
		// Shown as a tab, the screen shows the request button and hides the back button.
		assertEquals(View.VISIBLE, shown(cards, R.id.ask));
		assertEquals(View.GONE, shown(cards, R.id.btnback));
		scrollToEnd(list);
		// More than 21 adapter entries means page two has arrived.
		waitFor(() -> list.getAdapter().getCount() > 21);
		// page two asks for the card folder again: Cat, whose request is pending, is not in it
		List<ExpertInfo> people = ReflectionHelpers.getField(cards, "expertList");
		// Positions 20 and 22 hold Guest 20 and Guest 22, so page two continues after the first
		// page instead of repeating it.
		assertEquals(23, people.size());
		assertEquals("Guest 20", people.get(20).getName());
		assertEquals("Guest 22", people.get(22).getName());

		cards.findViewById(R.id.ask).performClick();
		// The request list is a second ExpertListActivity started from the card folder, built here
		// from the recorded intent.
		ExpertListActivity requests = Robolectric.buildActivity(ExpertListActivity.class, shadowOf(cards).getNextStartedActivity()).setup().get();
		ListView asked = loaded(requests, R.id.listExpert);
		assertEquals("好友请求", ((TextView) requests.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(View.GONE, shown(requests, R.id.ask));
		// One row besides the footers: the single pending request.
		assertEquals(1, asked.getAdapter().getCount() - asked.getFooterViewsCount());
		shadowOf(asked).performItemClick(0);
		Intent friend = shadowOf(requests).getNextStartedActivity();
		assertEquals(ConAccountActivity.class.getName(), friend.getComponent().getClassName());
		// The friend page url carries the friend's id and the session key as account_id.
		assertTrue(friend.getStringExtra("url").contains("friend_id=3&account_id=sk-ann"));
		requests.findViewById(R.id.btnback).performClick();
		// Opened on its own, the request list shows the back button, and the click finishes it.
		assertTrue(requests.isFinishing());
	}

	@Test
	public void userCentreShowsTheAvatarAndUploadsAPictureFromTheCameraOrTheGallery() throws Exception {
		MainActivity main = main("sk-ann");
		// imageView4 opens the user centre, whose first tab, userPic, loads the avatar
		// asynchronously.
		main.findViewById(R.id.imageView4).performClick();
		UserTabActivity user = (UserTabActivity) main.getLocalActivityManager().getActivity("UserTabActivity");
		UserPicActivity pic = (UserPicActivity) user.getLocalActivityManager().getActivity("userPic");
		ImageView avatar = (ImageView) pic.findViewById(R.id.userpic);
		waitFor(() -> avatar.getDrawable() != null);

		pic.findViewById(R.id.btnCamera).performClick();
		// The start is recorded on main, the outermost activity, because embedded screens start
		// activities through their parent.
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// Returns a 64 by 48 bitmap in the data extra, the form of a camera thumbnail, to the
		// UserTabActivity child.
		result(main, "UserTabActivity", camera.requestCode,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		// The shown avatar is 300 pixels wide, not the 64 returned, so the picture was scaled
		// before display.
		assertEquals(300, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		waitFor(() -> "Saved".equals(toast()));
		String fromCamera = backend.accounts.get(0).get("avatar");
		// The backend now stores an uploaded path ending in /img/up, then digits, then .jpg.
		assertTrue(fromCamera.matches(".*/img/up\\d+\\.jpg"));

		// the gallery answers with the media store's URI of a picture
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The media store gives a content URI and, in its DATA column, a file path where the test
		// writes a 40 by 40 PNG.
		Uri media = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		Cursor row = context().getContentResolver().query(media, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File picked = new File(row.getString(0));
		row.close();
		picked.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		pic.findViewById(R.id.btnPhoto).performClick();
		IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		// Cleared so the camera upload's earlier Saved toast cannot end the next wait.
		ShadowToast.reset();
		result(main, "UserTabActivity", gallery.requestCode, new Intent().setData(media));
		waitFor(() -> "Saved".equals(toast()));
		String fromGallery = backend.accounts.get(0).get("avatar");
		assertNotEquals(fromCamera, fromGallery);
		// The bytes stored under the file name after the last slash equal the picked file's bytes.
		assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()),
				backend.files.get(fromGallery.substring(fromGallery.lastIndexOf('/') + 1))));
		// a file manager answers with the picture's file: URI, whose path is not under /sdcard
		ShadowToast.reset();
		result(main, "UserTabActivity", gallery.requestCode, new Intent().setData(Uri.fromFile(picked)));
		waitFor(() -> "Saved".equals(toast()));
		// A third upload gives yet another avatar path.
		assertNotEquals(fromGallery, backend.accounts.get(0).get("avatar"));
		fromGallery = backend.accounts.get(0).get("avatar");

		// no network: the picture is shown but not sent
		offline();
		result(main, "UserTabActivity", gallery.requestCode, new Intent().setData(media));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络不给力!", toast());
		// The avatar stays the one from the last upload.
		assertEquals(fromGallery, backend.accounts.get(0).get("avatar"));
	}

	@Test
	public void userCentreTabsShowTheProfilePageAndTheDescriptionThatSaves() throws Exception {
		MainActivity main = main("sk-ann");
		main.findViewById(R.id.imageView4).performClick();
		UserTabActivity user = (UserTabActivity) main.getLocalActivityManager().getActivity("UserTabActivity");
		// buttonb switches the user centre to the profile page.
		user.findViewById(R.id.buttonb).performClick();
		// webView is the embedded page activity's private field, read by reflection.
		WebView page = ReflectionHelpers.getField(user.getLocalActivityManager().getCurrentActivity(), "webView");
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/mp/con/profile?account_id=sk-ann"));
		Object profile = shadowOf(page).getJavascriptInterface("profile");
		// The page's profile bridge shows the text passed to updateProfile as a toast.
		ReflectionHelpers.callInstanceMethod(profile, "updateProfile", ClassParameter.from(String.class, "Profile saved"));
		assertEquals("Profile saved", toast());
		// a link to another site opens in the browser, one on the profile's own host in the page
		WebViewClient client = shadowOf(page).getWebViewClient();
		// True means the WebView does not load the foreign link. An activity with that url as data
		// is started instead, and the page keeps its url.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://ads.example/x"));
		assertEquals("http://ads.example/x", shadowOf(user.getLocalActivityManager().getCurrentActivity()).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/mp/con/profile?account_id=sk-ann"));
		client.shouldOverrideUrlLoading(page, "http://www.conference.example/mp/con/profile/edit");
		// A link on the profile's own host is loaded in the page itself.
		assertEquals("http://www.conference.example/mp/con/profile/edit", shadowOf(page).getLastLoadedUrl());

		user.findViewById(R.id.buttonc).performClick();
		UserDescActivity desc = (UserDescActivity) user.getLocalActivityManager().getCurrentActivity();
		EditText remark = (EditText) desc.findViewById(R.id.remark);
		// The description arrives from a worker thread, so the wait ends when the field is filled.
		waitFor(() -> remark.length() > 0);
		assertEquals("Cardiologist.", remark.getText().toString());
		remark.setText("Heart surgeon & teacher");
		desc.findViewById(R.id.updateRemark).performClick();
		// Waits for any toast other than the profile one left from earlier.
		waitFor(() -> !"Profile saved".equals(toast()));
		assertEquals("Saved", toast());
		// The stored text matches exactly, ampersand included.
		assertEquals("Heart surgeon & teacher", backend.accounts.get(0).get("desc"));
		// Neither account call appears in onMainThread, so both ran off the main thread.
		assertFalse(onMainThread.contains("/api/my/account/find") || onMainThread.contains("/api/my/account/update"));

		user.findViewById(R.id.buttona).performClick();
		assertTrue(user.getLocalActivityManager().getCurrentActivity() instanceof UserPicActivity);
	}

	@Test
	public void settingsLogInRegisterLogOutSwitchPushAndClearTheCache() throws Exception {
		MainActivity main = main("");
		main.findViewById(R.id.btnSet).performClick();
		SettingActivity settings = (SettingActivity) main.getLocalActivityManager().getActivity("SettingActivity");
		// Logged out, the panel's login entry opens a Dialog holding the login form, not the
		// dialog activity.
		settings.findViewById(R.id.tvuserLogin).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		View loginForm = login.getWindow().getDecorView(), loginButton = login.findViewById(R.id.login_btn);
		// An empty account name is refused before any request.
		assertEquals("请输入账号", press(loginButton));
		type(loginForm, R.id.loginName, "ann@example.com");
		type(loginForm, R.id.loginPass, "wrong1");
		loginButton.performClick();
		// The backend refuses the wrong password, and its message becomes the toast.
		waitFor(() -> "Wrong email or password".equals(toast()));
		type(loginForm, R.id.loginPass, "ann123");
		loginButton.performClick();
		TextView nickname = (TextView) settings.findViewById(R.id.nickname);
		// Success puts the nickname on the panel and closes the dialog.
		waitFor(() -> "Ann".equals(nickname.getText().toString()));
		assertFalse(login.isShowing());

		settings.findViewById(R.id.tvLogout).performClick();
		// Logout empties the stored session key and shows the login entry again.
		assertEquals("", SharedPrefUtil.getSessionKey(context()));
		assertEquals(View.VISIBLE, shown(settings, R.id.tvuserLogin));

		settings.findViewById(R.id.userRegister).performClick();
		Dialog register = ShadowDialog.getLatestDialog();
		View form = register.getWindow().getDecorView(), registerButton = register.findViewById(R.id.btnRegister);
		type(form, R.id.txtUser_email, "bob@example");
		assertEquals("邮箱格式不正确", press(registerButton));
		type(form, R.id.txtUser_email, "bob@example.com");
		type(form, R.id.txtUser_password, "abc12");
		// abc12 is refused and abc123 accepted; the register test adds abc_123 refused and Eve2014
		// accepted.
		assertEquals("密码格式不对", press(registerButton));
		type(form, R.id.txtUser_password, "abc123");
		registerButton.performClick();
		// The backend refuses an address it already holds.
		waitFor(() -> "This email is already registered".equals(toast()));
		type(form, R.id.txtUser_email, "dan@example.com");
		type(form, R.id.txtUser_nickname, "Dan");
		registerButton.performClick();
		waitFor(() -> "Dan".equals(nickname.getText().toString()));
		// The newest backend account's key becomes the stored session key.
		assertEquals(backend.accounts.get(backend.accounts.size() - 1).get("key"), SharedPrefUtil.getSessionKey(context()));
		assertEquals(View.VISIBLE, shown(settings, R.id.tvLogout));
		assertFalse(register.isShowing());
		// each dialog is built once: a later login closes the login dialog, not the register one
		settings.findViewById(R.id.tvLogout).performClick();
		settings.findViewById(R.id.tvuserLogin).performClick();
		// The same Dialog object opens again, so its fields and button are reused.
		assertTrue(login.isShowing());
		type(loginForm, R.id.loginName, "ann@example.com");
		type(loginForm, R.id.loginPass, "ann123");
		loginButton.performClick();
		waitFor(() -> "Ann".equals(nickname.getText().toString()));
		assertFalse(login.isShowing());

		settings.findViewById(R.id.btnOpen).performClick();
		assertEquals(View.VISIBLE, shown(settings, R.id.btnOpenO));
		assertEquals(View.GONE, shown(settings, R.id.btnOpen));
		// Read with default true, so the assert passes only if false was actually written.
		assertFalse(context().getSharedPreferences("pushService", Context.MODE_PRIVATE).getBoolean("started", true));
		// the panel, opened again, starts afresh and still shows push off
		main.findViewById(R.id.btnSet).performClick();
		main.findViewById(R.id.btnSet).performClick();
		settings = (SettingActivity) main.getLocalActivityManager().getActivity("SettingActivity");
		assertEquals(View.GONE, shown(settings, R.id.btnOpen));
		settings.findViewById(R.id.btnOpenO).performClick();
		assertEquals(View.VISIBLE, shown(settings, R.id.btnOpen));
		// Default false here, so true must have been stored.
		assertTrue(context().getSharedPreferences("pushService", Context.MODE_PRIVATE).getBoolean("started", false));

		ConfigCache.setConfigCache("{}", "cached.txt");
		settings.findViewById(R.id.clearCache).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("清理缓存", shadowOf(question).getTitle().toString());
		// The cache file exists until the question is answered.
		assertTrue(new File(DoctorPublic.SDFILE_PATH, "cached.txt").exists());
		press(question.getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming leaves the cache directory empty.
		assertEquals(0, new File(DoctorPublic.SDFILE_PATH).list().length);

		settings.findViewById(R.id.feedback).performClick();
		assertEquals(SuggestActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.about).performClick();
		// Feedback and about each open their own activity.
		assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackNeedsTextAndIsPosted() throws Exception {
		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		// An empty suggestion is refused with a toast, and nothing reaches the backend.
		assertEquals("您未输入内容，请输入！", press(suggest.findViewById(R.id.commit)));
		assertEquals(0, backend.feedback.size());
		type(suggest.getWindow().getDecorView(), R.id.suggest, "More halls on the map");
		type(suggest.getWindow().getDecorView(), R.id.suggestMail, "ann@example.com");
		suggest.findViewById(R.id.commit).performClick();
		waitFor(() -> "提交成功".equals(toast()));
		// The backend stores the text and the contact email as typed.
		assertEquals("More halls on the map", backend.feedback.get(0).get("content"));
		assertEquals("ann@example.com", backend.feedback.get(0).get("email"));
	}

	@Test
	public void aboutShowsTheVersionAndChecksForAnUpdate() throws Exception {
		backend.version.put("version", "2.0");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.versionCode)).getText().toString());
		about.findViewById(R.id.btnUpdate).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Backend 2.0 against the installed 1.0 raises the update question naming 2.0.
		assertEquals("是否更新最新版本2.0?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		backend.version.put("version", "1.0");
		about.findViewById(R.id.btnUpdate).performClick();
		// Equal versions give the no-update toast.
		waitFor(() -> "暂无更新".equals(toast()));
		offline();
		// Offline, the c_nonet text shows as soon as the main looper runs.
		assertEquals(context().getString(R.string.c_nonet), press(about.findViewById(R.id.btnUpdate)));
	}

	@Test
	public void loginDialogChecksItsFieldsAndTheAskingScreenGoesOn() throws Exception {
		// Built on its own, without an asking screen.
		LoginAndRegisterDialogActivity dialog = Robolectric.buildActivity(LoginAndRegisterDialogActivity.class).setup().get();
		LoginActivity login = (LoginActivity) dialog.getLocalActivityManager().getActivity("login");
		View form = login.getWindow().getDecorView(), button = login.findViewById(R.id.login_btn);
		assertEquals("请输入账号", press(button));
		type(form, R.id.loginName, "bob@example.com");
		// With the name filled but the password empty, the form gives the second refusal.
		assertEquals("请输入密码", press(button));
		type(form, R.id.loginPass, "bob12");
		button.performClick();
		waitFor(() -> "Wrong email or password".equals(toast()));
		// /rest/passport/login is absent from onMainThread.
		assertFalse(onMainThread.contains("/rest/passport/login"));
		assertEquals("", SharedPrefUtil.getSessionKey(context()));
		// A failed login stores no key and keeps the dialog open.
		assertFalse(dialog.isFinishing());

		// the conference home collects the conference once Bob is logged in
		phone("");
		ConferenceActivity conference = Robolectric.buildActivity(ConferenceActivity.class,
				new Intent(context(), ConferenceActivity.class).putExtra("con_id", "1")).setup().get();
		conference.findViewById(R.id.addcon).performClick();
		logIn(conference, "bob@example.com", "bob123");
		// After the login the pending collect goes on, and conference 1 appears under key 2.
		waitFor(() -> backend.collected.containsKey("2") && backend.collected.get("2").contains("1"));

		// the message board opens its write dialog after the login
		SharedPrefUtil.clearSharedPrefData(context(), DoctorPublic.CON_SESSIONKEY_SHARED_PREF);
		ConChatActivity chat = Robolectric.buildActivity(ConChatActivity.class,
				new Intent(context(), ConChatActivity.class).putExtra("con_id", "1")).setup().get();
		chat.findViewById(R.id.btnwrite).performClick();
		logIn(chat, "bob@example.com", "bob123");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// After the login the write dialog, with its message field, is showing.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage));
		// no network: a word, and the progress dialog goes
		offline();
		// button is the first dialog's login button, pressed again with no network; the progress
		// dialog pd is not left showing.
		assertEquals("无网络，请检查网络！", press(button));
		assertFalse(login.pd.isShowing());
	}

	@Test
	public void registerTabChecksTheFormAndLogsANewAccountIn() throws Exception {
		LoginAndRegisterDialogActivity dialog = Robolectric.buildActivity(LoginAndRegisterDialogActivity.class).setup().get();
		// Clicking the second tab indicator shows RegisterActivity.
		dialog.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		RegisterActivity register = (RegisterActivity) dialog.getLocalActivityManager().getCurrentActivity();
		View form = register.getWindow().getDecorView(), button = register.findViewById(R.id.btnRegister);
		assertEquals("请输入邮箱", press(button));
		type(form, R.id.txtUser_email, "eve.example.com");
		// eve.example.com has no at sign and is refused.
		assertEquals("邮箱格式不正确", press(button));
		type(form, R.id.txtUser_email, "cat@example.com");
		assertEquals("请输入密码", press(button));
		type(form, R.id.txtUser_password, "abc_123");
		// abc_123 is refused, and abc123 then passes the password check.
		assertEquals("密码格式不对", press(button));
		type(form, R.id.txtUser_password, "abc123");
		ConnectivityManager net = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network is kept so it can be restored after the offline check.
		NetworkInfo online = net.getActiveNetworkInfo();
		offline();
		assertEquals("无网络，请检查网络！", press(button));
		// The progress dialog pdRegister is not left showing when offline.
		assertFalse(register.pdRegister.isShowing());
		shadowOf(net).setActiveNetworkInfo(online);
		button.performClick();
		waitFor(() -> "This email is already registered".equals(toast()));
		// The register request was not made on the main thread.
		assertFalse(onMainThread.contains("/rest/passport/register"));
		assertEquals("", SharedPrefUtil.getSessionKey(context()));

		dialog = Robolectric.buildActivity(LoginAndRegisterDialogActivity.class).setup().get();
		// setCurrentTab(1) reaches the register tab without clicking the indicator.
		dialog.getTabHost().setCurrentTab(1);
		form = dialog.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView();
		type(form, R.id.txtUser_email, "eve@example.com");
		type(form, R.id.txtUser_password, "Eve2014");
		type(form, R.id.txtUser_nickname, "Eve");
		form.findViewById(R.id.btnRegister).performClick();
		waitFor(() -> "注册成功".equals(toast()));
		assertEquals("Eve", SharedPrefUtil.getNickName(context()));
		assertEquals(backend.accounts.get(backend.accounts.size() - 1).get("key"), SharedPrefUtil.getSessionKey(context()));
		// A successful registration stores the nickname and key, then finishes the dialog.
		assertTrue(dialog.isFinishing());
	}
}
