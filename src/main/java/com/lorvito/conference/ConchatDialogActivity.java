/*
 * Shows one entry in a no-title screen: the message extra as text, and the picture extra loaded by
 * a new ImageLoader.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvito.conference.util.ImageLoader;

/**
 * A message board row's picture and message, from its picture and message extras.
 */
public class ConchatDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conchat_item_dialog);
		String picture = getIntent().getStringExtra("picture");
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		// DisplayImage sets the bitmap only while the view's tag equals the url, so the tag must
		// be set first.
		imageView.setTag(picture);
		// A pool of 5 threads, with the load running at priority 10.
		new ImageLoader(this, R.drawable.morenimg, 5, 0).DisplayImage(picture, this, imageView, 10);
		((TextView) findViewById(R.id.textMessage)).setText(getIntent().getStringExtra("message"));
	}
}
