/*
 * Gives each test class a running Backend and points the app's conference.server property at it.
 * Before each test it mounts the storage card, gives the telephony service a device id and empties
 * the DoctorPublic.SDFILE_PATH folder. A default ProxySelector records into onMainThread the path
 * of every request opened on the main looper's thread. Robolectric's main looper runs only when
 * idled, so waitFor, loaded and drag idle it by hand while background threads post their results.
 */
package com.lorvito.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.lorvito.conference.util.DoctorPublic;

import backend.Backend;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared set-up of the jobs' tests: a fresh backend replacement per test class, the app pointed
 * at it, a device with a storage card and an id, and an empty cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Shared by all tests of one class: started before the first test and stopped after the last.
	 */
	protected static Backend backend;

	/** The paths of the calls made on the main thread, which a device's screen waits for. */
	protected static final List<String> onMainThread = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start();
		System.setProperty("conference.server", backend.url());
		// Every URL connection asks the default selector, so select sees each request; returning
		// NO_PROXY keeps the request direct.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Requests from background threads are not recorded, so the list holds only
				// network calls made on the main thread.
				if (Looper.getMainLooper().isCurrentThread()) {
					onMainThread.add(uri.getPath());
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void device() {
		// The list is static, so without clearing it, paths from an earlier test would be counted
		// in this one.
		onMainThread.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// Deleting the cached files keeps one test's cache, such as conchat1.txt, from showing up
		// in the next.
		clear(new File(DoctorPublic.SDFILE_PATH));
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Empties each subfolder before deleting it, because File.delete fails on a folder that is not
	 * empty; the given folder itself stays. listFiles gives null for a missing path or a plain
	 * file, which ends the recursion.
	 */
	private static void clear(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				clear(f);
				f.delete();
			}
		}
	}

	/** Runs the main looper until the condition holds, as background threads post their work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline of 15 s, checked only between polls.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after success runs work queued by the last callback, such as an adapter
		// refresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of id in activity, once the rows above its footers number rows. */
	protected static ListView loaded(Activity activity, int id, int rows) throws Exception {
		ListView list = (ListView) activity.findViewById(id);
		// Footers are part of getCount: 20 messages plus a loading footer give 21, minus 1 footer
		// is 20.
		waitFor(() -> list.getAdapter() != null && list.getCount() - list.getFooterViewsCount() == rows);
		return list;
	}

	/** A finger drags the list up until its last row shows, and lifts slowly, so the scroll stops there. */
	protected static void drag(ListView list) {
		long t = SystemClock.uptimeMillis();
		// At most 50 drags, and none once the last row is already visible.
		for (int n = 0; n < 50 && list.getLastVisiblePosition() < list.getCount() - 1; n++) {
			// Each drag presses at y 300, then moves up 20 px every 100 ms through 15 steps from
			// 280 to 0. It holds still 1 s and lifts 1 s later, so the speed is near zero and no
			// fling carries the list further.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
			for (int y = 280; y >= 0; y -= 20) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 10, y, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 1000, MotionEvent.ACTION_MOVE, 10, 0, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 1000, MotionEvent.ACTION_UP, 10, 0, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
