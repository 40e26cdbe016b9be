/*
 * Registers shadows for TabHost, TabHost.TabSpec and TabActivity that replace Robolectric's
 * recording ones, so the framework methods run. TabHost keeps ShadowViewGroup's behaviour through
 * inheritance.
 */
package com.lorvito.conference;

import android.app.TabActivity;
import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Mends the host: Robolectric's own TabActivity, TabHost and TabSpec shadows only record the tabs,
 * so a tab's activity never starts and getTabHost() is a host outside the window, and its
 * activities answer getCurrentFocus() from a field nobody sets. These shadows let Android's own
 * code run instead.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Host extends ShadowActivity {

		@RealObject
		private TabActivity real;

		@Implementation
		protected View getCurrentFocus() {
			// The window tracks the focused view, including views inside a tab's content.
			return real.getWindow().getCurrentFocus();
		}
	}
}
