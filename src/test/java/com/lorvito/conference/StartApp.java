/*
 * Follows the launch intent into StartActivity and builds the MainActivity it starts. It then
 * reaches the embedded MeetingActivity2 group and that group's child "0" to find the meeting list,
 * and prints the tab strip's labels and up to five rows.
 */
package com.lorvito.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command, not a test: starts the backend replacement, launches StartActivity
 * as the manifest declares it, follows it to MainActivity after its 4 s and prints what the main
 * screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		System.out.println("StartActivity is up; the main screen follows in 4 s");
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		// Embedded activities are looked up by the ids they were started under.
		ActivityGroup meetings = (ActivityGroup) main.getLocalActivityManager().getActivity("MeetingActivity2");
		ListView list = (ListView) meetings.getLocalActivityManager().getActivity("0").findViewById(R.id.listview);
		// The list is filled after setup, so this waits for an adapter with at least one row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		LinearLayout strip = (LinearLayout) meetings.findViewById(R.id.meetliner);
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Each strip child is cast to TextView; a child of any other type would throw
			// ClassCastException.
			tabs.append(" | ").append(((TextView) strip.getChildAt(i)).getText());
		}
		System.out.println("Meetings tab strip:" + tabs + " |");
		System.out.println("Recommended meetings:");
		// Caps the output at five rows: with 3 rows all 3 print, with 12 only the first 5 do.
		for (int i = 0; i < Math.min(5, list.getAdapter().getCount()); i++) {
			// A null convertView makes the adapter build a fresh row each time.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.tv_Title)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.tv_Time)).getText());
		}
	}
}
