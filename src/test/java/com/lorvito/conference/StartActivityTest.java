package com.lorvito.conference;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartActivityTest extends AppTest {

	@Test
	public void launchRegistersTheClientCachesCategoriesAndOpensMain() throws Exception {
		ShadowActivity start = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
		waitFor(() -> SharedPrefUtil.getClientId(context()) != null
				&& SharedPrefUtil.getSharedPrefData(context(), DoctorPublic.OPEN_LOG_ID, null) != null
				&& StringKit.isNotBlank(ConfigCache.getConfigCache("concategory.txt"))
				&& StringKit.isNotBlank(ConfigCache.getConfigCache("consubcategory.txt"))
				&& StringKit.isNotBlank(ConfigCache.getConfigCache("startlogo.txt")));
		assertTrue(ConfigCache.getConfigCache("concategory.txt").contains("twoList"));
		assertTrue(ConfigCache.getConfigCache("consubcategory.txt").contains("categoryList"));
		waitFor(() -> start.peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), start.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheAppStillReachesMain() throws Exception {
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowActivity start = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
		waitFor(() -> start.peekNextStartedActivity() != null);
		Intent main = start.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNull(SharedPrefUtil.getClientId(context()));
	}
}
