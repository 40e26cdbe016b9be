/*
 * Shadows LocalActivityManager.startActivity so that the framework method runs first and the
 * started child activity's shadow then gets the manager's parent activity as its parent. The Real
 * interface, marked @Direct, calls the real method and not this shadow, which would otherwise call
 * itself.
 */
package com.lorvito.conference;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Mends the host: Robolectric's ShadowActivity answers getParent() from a field of its own, so an
 * activity that ActivityGroup or TabActivity embeds lost the parent that Android gives it. This
 * hands the embedding activity on to the shadow as each one starts.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	@RealObject
	private LocalActivityManager real;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// Must run first: getActivity(id) returns the child only once it has been started.
		Window window = reflector(Real.class, real).startActivity(id, intent);
		// mParent is private, so it is read by reflection and cast to Activity.
		shadowOf(real.getActivity(id)).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
		return window;
	}

	@ForType(LocalActivityManager.class)
	interface Real {
		@Direct
		Window startActivity(String id, Intent intent);
	}
}
