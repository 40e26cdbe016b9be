/*
 * Tests AboutActivity's update download with the AsyncTask's background work held in a list, so
 * each test decides when it runs and can inspect the notification before and after. startDownload
 * redirects the executor, presses update, confirms the dialog and waits for the one queued task.
 * Running that task and idling the main looper then lets the task's main-thread steps finish. The
 * first test checks the progress notification, the saved file, the finished title, the emptied
 * preferences and the installer intent. The second points the backend's update file url at a
 * missing path and checks the failure handling.
 */
package com.lorvito.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {

	/** The download's background part, run when the test says so. */
	private final List<Runnable> background = new ArrayList<Runnable>();

	/** AboutActivity's update question answered yes: the download is started, not yet run. */
	private AboutActivity startDownload() throws Exception {
		// Tasks submitted from now on are only added to background, never run by the executor
		// itself.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btnUpdate).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Exactly one queued task means the download was submitted and has not run.
		waitFor(() -> background.size() == 1);
		return about;
	}

	private static ShadowNotification notification() {
		// The update notification is looked up under id 0.
		Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return shadowOf(n);
	}

	@Test
	public void downloadShowsProgressThenFinishesAndAsksTheInstaller() throws Exception {
		// Makes the preference file non-empty, so the later isEmpty check shows the download
		// cleared it.
		SharedPrefUtil.setSharedPrefData(context(), DoctorPublic.DAY, "1");
		AboutActivity about = startDownload();
		Notification progress = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// The progress notification uses the custom up_item layout.
		assertEquals(R.layout.up_item, progress.contentView.getLayoutId());
		// The RemoteViews need a parent to be inflated into real views.
		FrameLayout parent = new FrameLayout(context());
		// Before any bytes arrive the progress text shows 0.
		assertEquals("进度0%", ((TextView) progress.contentView.apply(context(), parent).findViewById(R.id.text)).getText().toString());

		background.remove(0).run();
		// Runs the main-thread work the task posted once its background part ended.
		shadowOf(Looper.getMainLooper()).idle();
		File apk = context().getFileStreamPath("Doctorpda.apk");
		// The saved file must hold exactly 2048 bytes.
		assertEquals(2048, apk.length());
		assertEquals("下载完成", notification().getContentTitle());
		assertTrue(context().getSharedPreferences(DoctorPublic.CON_SHARED_PREF, Context.MODE_PRIVATE).getAll().isEmpty());
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer intent points at the saved file and carries the package-archive type.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aMissingFileDeletesWhatWasSavedAndSaysTheDownloadFailed() throws Exception {
		File apk = context().getFileStreamPath("Doctorpda.apk");
		apk.getParentFile().mkdirs();
		// An empty file is made first, so the test can see that a failed download deletes it.
		new FileOutputStream(apk).close();
		// put returns the previous url, which the finally block writes back for other tests.
		String url = backend.version.put("update_file_url", backend.url() + "/download/missing.apk");
		try {
			AboutActivity about = startDownload();
			background.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(apk.exists());
			assertEquals("下载失败", notification().getContentTitle());
			assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
			// A failed download starts no installer.
			assertNull(shadowOf(about).getNextStartedActivity());
		} finally {
			backend.version.put("update_file_url", url);
		}
	}
}
