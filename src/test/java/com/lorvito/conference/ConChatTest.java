/*
 * Drives ConChatActivity against the shared Backend. It covers loading the cached copy and then
 * the server's pages, paging through the list's footer, the sleeping thread that checks for new
 * messages, writing messages with pictures from the gallery or the camera, and network drops made
 * by pointing conference.server at an unreachable port. ConferenceTest's helpers build the opening
 * intent, start activities and log in. Gallery answers media queries with the file a test chooses.
 */
package com.lorvito.conference;

import static com.lorvito.conference.ConferenceTest.conference;
import static com.lorvito.conference.ConferenceTest.grid;
import static com.lorvito.conference.ConferenceTest.logIn;
import static com.lorvito.conference.ConferenceTest.start;
import static com.lorvito.conference.ConferenceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvito.conference.util.ConfigCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the message board of a conference. */
public class ConChatTest extends AppTest {

	/** The media store's part for the gallery: the path of the picked picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; query reads it on every call.
		 */
		static String path;

		public boolean onCreate() { return true; }

		/**
		 * Whatever the uri or selection, answers with one row holding path under the first
		 * requested column, so any picked image resolves to that file.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static ActivityController<ConChatActivity> board() throws Exception {
		// setup runs create, start and resume, so the board begins loading at once.
		return Robolectric.buildActivity(ConChatActivity.class, grid(conference(0), 7)).setup();
	}

	static String message(ListView list, int row) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
		// scrolled out of sight can still be read.
		return text(list.getAdapter().getView(row, null, list), R.id.textMessage);
	}

	/** The board's thread that checks for new messages and then sleeps its 30 s. */
	static Thread checker(Set<Thread> others) {
		// A thread qualifies if it did not exist in others, its top frame is sleep, and the frame
		// below belongs to ConChatActivity or one of its nested classes, whose names share that
		// prefix. Null while no such thread is asleep.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = t.getValue();
			if (!others.contains(t.getKey()) && stack.length > 1 && stack[0].getMethodName().equals("sleep")
					&& stack[1].getClassName().startsWith(ConChatActivity.class.getName()))
				return t.getKey();
		}
		return null;
	}

	@Test
	public void theBoardShowsTheCachedCopyThenTheServersPagesAndOpensAPicture() throws Exception {
		// Seeds the cache with one message, so the board has something to show before the server
		// answers.
		ConfigCache.setConfigCache("{\"total\":1,\"messageLogList\":[{\"message\":\"Cached\",\"picture\":\"\",\"nickname\":\"Ann\",\"send_date\":\"2014-06-01 08:00:00\"}]}", "conchat1.txt");
		Intent open = grid(conference(0), 7);
		ConChatActivity board;
		ListView list;
		synchronized (backend) { // the server waits while the cached copy shows
			board = start(ConChatActivity.class, open);
			list = loaded(board, R.id.listChat, 1);
			assertEquals("Cached", message(list, 0));
		}
		// The server's first page replaces the cached row instead of adding to it: 20 rows, not
		// 21.
		loaded(board, R.id.listChat, 20);
		View picture = list.getAdapter().getView(0, null, list), plain = list.getAdapter().getView(1, null, list);
		assertEquals("Ann", text(picture, R.id.textNickname));
		assertEquals("The stage", text(picture, R.id.textMessage));
		assertEquals("See you at Hall A", text(plain, R.id.textMessage));
		// A message without a picture gets a row with no imageView at all.
		assertNull(plain.findViewById(R.id.imageView));
		assertTrue(ConfigCache.getConfigCache("conchat1.txt").contains("The stage"));
		// The footer stays while further pages remain on the server.
		assertEquals(1, list.getFooterViewsCount());
		System.setProperty("conference.server", "http://127.0.0.1:1"); // the network drops as the next page loads
		drag(list);
		// A failed page load turns the last row into a plain TextView.
		waitFor(() -> list.getAdapter().getView(list.getCount() - 1, null, list) instanceof TextView); // 网络不给力
		System.setProperty("conference.server", backend.url());
		// Scrolling away and back down again asks for the failed page a second time.
		list.setSelection(0); // back up, and down again
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		drag(list);
		// 24 is the 20 of the first page plus 4 on the second; with every message loaded the
		// footer is removed.
		loaded(board, R.id.listChat, 24);
		assertEquals("Hello from guest 1", message(list, 23));
		assertEquals(0, list.getFooterViewsCount());

		// Tapping a row without a picture opens nothing, while the picture row opens
		// ConchatDialogActivity.
		shadowOf(list).performItemClick(1);
		assertNull(shadowOf(board).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		ConchatDialogActivity shown = start(ConchatDialogActivity.class, shadowOf(board).getNextStartedActivity());
		assertEquals("The stage", text(shown.getWindow().getDecorView(), R.id.textMessage));
		ImageView image = (ImageView) shown.findViewById(R.id.imageView);
		// The image starts as the morenimg placeholder and changes once the download arrives.
		waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.morenimg);
	}

	@Test
	public void theCheckForNewMessagesShowsTheirNumberAndATapLoadsThemAtTheTop() throws Exception {
		// Threads already alive are recorded so checker finds only the board's own thread.
		Set<Thread> others = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ActivityController<ConChatActivity> shown = board();
		ConChatActivity board = shown.get();
		ListView list = loaded(board, R.id.listChat, 20);
		waitFor(() -> checker(others) != null);
		// A copy of the first message keeps every field the server sends and changes only the
		// text.
		Map<String, String> late = new java.util.LinkedHashMap<String, String>(backend.messages.get(0));
		late.put("message", "Late news");
		// Added under the monitor the first test uses to hold the server's replies.
		synchronized (backend) {
			backend.messages.add(late);
		}
		// The interrupt wakes the checker at once instead of after its 30 s.
		checker(others).interrupt(); // its 30 s are up
		Button more = (Button) board.findViewById(R.id.btn_loadMoreInfo);
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		assertEquals("有1条新消息", more.getText().toString());
		more.performClick();
		// 21 is the 20 already shown plus the new message, placed at the top.
		loaded(board, R.id.listChat, 21);
		assertEquals("Late news", message(list, 0));
		assertEquals("The stage", message(list, 1));
		assertEquals(View.GONE, more.getVisibility());
		// After loading, the checker goes back to sleep for its next round.
		waitFor(() -> checker(others) != null);
		Thread check = checker(others);
		shown.pause().stop().destroy(); // the user leaves the board
		// The assertions below require that, once the board is destroyed, an interrupt ends the
		// thread within 5 s instead of starting another wait.
		check.interrupt();
		check.join(5000);
		assertFalse(check.isAlive());
	}

	@Test
	public void aMessageIsWrittenAfterALoginWithAPictureFromTheGalleryOrTheCamera() throws Exception {
		ConChatActivity board = board().get();
		ListView list = loaded(board, R.id.listChat, 20);
		board.findViewById(R.id.btnwrite).performClick();
		// Writing needs a login; after it completes, the writing dialog shows.
		logIn(board, "sk-bob");
		Dialog write = ShadowDialog.getLatestDialog();
		assertTrue(write.isShowing());
		// Neither text nor picture is given, so the message is refused with a toast.
		write.findViewById(R.id.submit).performClick();
		assertEquals("留言信息或图片不能为空!", ShadowToast.getTextOfLatestToast());

		// Copies a png into the card's DCIM folder and registers Gallery under the media
		// authority, so the picked content uri resolves to that file.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
		photo.getParentFile().mkdirs();
		Files.copy(new File("stubs/backend/img/photo.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Gallery.path = photo.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		// The camera answer carries a 40 by 30 bitmap in its data extra instead of a file.
		Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		Intent[] answers = { picked, taken };
		// Round 0 sends a gallery png with text, round 1 a camera picture saved as jpg with empty
		// text, so a picture alone is enough.
		String[] texts = { "With a picture", "" }, types = { ".png", ".jpg" };
		for (int i = 0; i < 2; i++) {
			int source = i;
			if (source == 1) {
				// Round 0's submit closed the dialog, so round 1 opens it again.
				board.findViewById(R.id.btnwrite).performClick();
			}
			write.findViewById(R.id.uploadImg).performClick();
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
			Intent asked = shadowOf(board).getNextStartedActivity();
			// Item 0 of the picker asks for a chooser and item 1 for the camera, matching the
			// order of answers.
			assertEquals(source == 0 ? Intent.ACTION_CHOOSER : "android.media.action.IMAGE_CAPTURE", asked.getAction());
			// The upload begins as soon as the result arrives, before submit; the backend stores
			// one file per upload.
			int stored = backend.files.size();
			shadowOf(board).receiveResult(asked, Activity.RESULT_OK, answers[source]);
			assertNotNull(((ImageView) write.findViewById(R.id.imageView2)).getDrawable());
			Dialog uploading = ShadowDialog.getLatestDialog();
			waitFor(() -> !uploading.isShowing());
			assertEquals(stored + 1, backend.files.size());
			((EditText) write.findViewById(R.id.txtMessage)).setText(texts[source]);
			int count = backend.messages.size();
			write.findViewById(R.id.submit).performClick();
			waitFor(() -> backend.messages.size() > count);
			Map<String, String> saved = backend.messages.get(count);
			assertEquals(texts[source], saved.get("message"));
			// The saved path ends in up, digits and the extension that matches the picture's
			// source.
			assertTrue(saved.get("picture").matches(".*/img/up\\d+\\" + types[source]));
			waitFor(() -> "Message saved".equals(ShadowToast.getTextOfLatestToast()) && !write.isShowing());
			// The new message is shown at the top of the list.
			waitFor(() -> texts[source].equals(message(list, 0)));
		}
		board.findViewById(R.id.btnwrite).performClick();
		write.findViewById(R.id.uploadImg).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_CANCELED, null); // no old picture again
		// A cancelled pick clears the preview instead of keeping round 1's picture: the drawable
		// remains but holds a null bitmap.
		assertNull(((BitmapDrawable) ((ImageView) write.findViewById(R.id.imageView2)).getDrawable()).getBitmap());
		String failed = board.getString(R.string.c_connection_out);
		System.setProperty("conference.server", "http://127.0.0.1:1"); // the network drops
		write.findViewById(R.id.uploadImg).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_OK, picked);
		Dialog uploading = ShadowDialog.getLatestDialog();
		// With the network down, the upload's progress dialog closes and a toast shows
		// c_connection_out.
		waitFor(() -> !uploading.isShowing() && failed.equals(ShadowToast.getTextOfLatestToast()));
		((EditText) write.findViewById(R.id.txtMessage)).setText("Offline");
		// Resetting keeps the wait below from passing on the failed upload's toast.
		ShadowToast.reset();
		write.findViewById(R.id.submit).performClick();
		Dialog submitting = ShadowDialog.getLatestDialog();
		waitFor(() -> !submitting.isShowing() && failed.equals(ShadowToast.getTextOfLatestToast()));
		// The property is process-wide, so it is restored for the tests that follow.
		System.setProperty("conference.server", backend.url());
	}
}
