package com.lorvito.conference;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.lorvito.conference.util.DoctorPublic;

import backend.Backend;

import java.io.File;
import java.util.concurrent.Callable;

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

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start();
		System.setProperty("conference.server", backend.url());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		clear(new File(DoctorPublic.SDFILE_PATH));
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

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
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
