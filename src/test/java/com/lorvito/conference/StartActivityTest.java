/*
 * Builds StartActivity and checks what its startup leaves behind: a client id, an open log id,
 * three cached config files and an intent for MainActivity. The second test takes the network away
 * and checks that MainActivity is still reached while no client id gets stored.
 */
package com.lorvito.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartActivityTest extends AppTest {

	@Test
	public void launchRegistersTheClientCachesCategoriesAndOpensMain() throws Exception {
		ShadowActivity start = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
		// All five results must be present before any content check runs.
		waitFor(() -> SharedPrefUtil.getClientId(context()) != null
				&& SharedPrefUtil.getSharedPrefData(context(), DoctorPublic.OPEN_LOG_ID, null) != null
				&& StringKit.isNotBlank(ConfigCache.getConfigCache("concategory.txt"))
				&& StringKit.isNotBlank(ConfigCache.getConfigCache("consubcategory.txt"))
				&& StringKit.isNotBlank(ConfigCache.getConfigCache("startlogo.txt")));
		assertTrue(ConfigCache.getConfigCache("concategory.txt").contains("twoList"));
		assertTrue(ConfigCache.getConfigCache("consubcategory.txt").contains("categoryList"));
		// No path recorded in onMainThread may end with /client.
		assertFalse(onMainThread.stream().anyMatch(path -> path.endsWith("/client")));
		// a cache read leaves no file open
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++)
			ConfigCache.getConfigCache("startlogo.txt");
		// A read that leaked one descriptor each time would add 100; the margin of 50 leaves room
		// for descriptors opened by other threads meanwhile.
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
		waitFor(() -> start.peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), start.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheAppStillReachesMain() throws Exception {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowActivity start = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
		waitFor(() -> start.peekNextStartedActivity() != null);
		Intent main = start.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Offline, startup must not store a client id.
		assertNull(SharedPrefUtil.getClientId(context()));
	}
}
