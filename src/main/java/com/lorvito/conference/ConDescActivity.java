/*
 * Sets up a no-title page whose header text comes from the title extra and whose body is a WebView
 * built in code that loads the url extra. The WebView is placed into the lineargetvalue layout
 * only when a page finishes, and it replaces whatever that layout held. Subclasses such as
 * ConPlanActivity put the extras on the intent before this onCreate runs.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvito.conference.util.NetworkCheck;

/**
 * Shows the page of its url extra in a WebView under its title extra.
 */
public class ConDescActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android refuses the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.c_desc);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		final LinearLayout ll = (LinearLayout) findViewById(R.id.lineargetvalue);
		WebView webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		// Online, every load goes to the network; offline, only pages cached by an earlier visit
		// can show.
		webSettings.setCacheMode(NetworkCheck.check(this) != null ? WebSettings.LOAD_NO_CACHE
				: WebSettings.LOAD_CACHE_ONLY);
		webSettings.setJavaScriptEnabled(true);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				ll.setGravity(Gravity.TOP);
				super.onPageFinished(view, url);
				// onPageFinished also fires for the error page and for later links, so the WebView
				// is detached first; otherwise addView fails on a view that already has this
				// parent.
				ll.removeAllViews();
				ll.addView(view);
				view.requestFocus();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				view.loadDataWithBaseURL(null, "<HTML><BODY style=\"background-color: #f2f2f2;\">加载失败,请检查网络设置!</BODY></HTML>", "text/html", "utf-8", null);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
		findViewById(R.id.btnback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs);
			}
		});
	}
}
