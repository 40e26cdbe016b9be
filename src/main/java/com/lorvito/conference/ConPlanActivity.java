/*
 * Writes the url and title extras into its own intent before calling super.onCreate, because
 * ConDescActivity.onCreate reads both from getIntent().
 */
package com.lorvito.conference;

import android.os.Bundle;

/**
 * The plan page of the con_id extra, shown as ConDescActivity shows its pages.
 */
public class ConPlanActivity extends ConDescActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", "http://www.conference.example/mp/con/plan?con_id="
				+ getIntent().getStringExtra("con_id"));
		getIntent().putExtra("title", getString(R.string.c_plan));
		super.onCreate(savedInstanceState);
	}
}
