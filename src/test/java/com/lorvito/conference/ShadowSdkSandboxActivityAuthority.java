/*
 * Replaces one static check in a hidden platform class with a constant answer, so the real check
 * is never reached.
 */
package com.lorvito.conference;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Mends the host at SDK 35: ActivityThread asks this class about every embedded activity
 * (ActivityGroup, TabActivity) with a null system context. No activity here is a sandbox one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Every intent is reported as not a sandbox one, whatever the context, including null.
		return false;
	}
}
