/*
 * Shows the signed-in account's profile page in a WebView built in code, with the stored session
 * key as the account_id query value. The page's script can call back through a "profile" bridge
 * object to show a short message. The WebView goes into the container only when a page finishes
 * loading. Links to the same host load in place, and other hosts go to an external viewer. A load
 * error swaps in a local notice page, and Back must be pressed twice within two seconds to close
 * the app.
 */
package com.lorvito.conference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

public class UserInfoActivity extends Activity {

	/**
	 * Created in onCreate before initWebView, which reads its settings and attaches clients to
	 * this same instance.
	 */
	private WebView webView = null;

	private LinearLayout lineargetvalue;
	private String url;
	private String sessionKey;

	/**
	 * Time of the last first Back press, in milliseconds; 0 means no press is pending.
	 */
	private long exitTime = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sessionKey=SharedPrefUtil.getSessionKey(this);
		setContentView(R.layout.c_desc);
		// The session key is appended as-is; shouldOverrideUrlLoading compares link hosts against
		// the host of this field.
		url="http://www.conference.example/mp/con/profile?account_id="+sessionKey;

		lineargetvalue = (LinearLayout) this.findViewById(R.id.lineargetvalue);

		RelativeLayout titleBar = (RelativeLayout) this
				.findViewById(R.id.layout_title_bar);
		titleBar.setVisibility(View.GONE);

		// Must exist before initWebView runs, since that method configures this instance and
		// closes over it in its callbacks.
		webView = new WebView(this);
		initWebView(lineargetvalue);
		webView.loadUrl(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(final LinearLayout container) {
		WebSettings webSettings = webView.getSettings();

		// A non-null result from NetworkCheck.check selects fresh loads that skip the cache; a
		// null result limits loading to cached content, so opening offline can show only a page
		// cached earlier.
		if (NetworkCheck.check(this) != null) {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webView.requestFocus();
		// Page script reaches this object under the name "profile"; updateProfile toasts the text
		// it gets, ignoring blank strings.
		webView.addJavascriptInterface(new Object() {   
		    @SuppressWarnings("unused")   
		    public void updateProfile(String info) { 
		    	if(StringKit.isNotBlank(info)){
		    		Toast.makeText(UserInfoActivity.this, info,Toast.LENGTH_SHORT).show();
		    	}
		    }   
		}, "profile"); 
		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every finished load, including the error page; clearing first matters
				// because adding a view that already has a parent throws IllegalStateException.
				container.removeAllViews();
				container.addView(view);
				view.requestFocus();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// a link to another host opens in the browser, away from the profile script
				if (!Uri.parse(UserInfoActivity.this.url).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				// Same-host link, so it loads here; true is returned because the load has been
				// handled. Hosts compare case-insensitively, and a link with no host (for example
				// a mailto: link) makes equalsIgnoreCase(null) false, so it goes to the external
				// viewer.
				view.loadUrl(url);
				return true;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Loading this page also fires onPageFinished, which attaches the view so the
				// notice is visible.
				String data = "<HTML><BODY style=\"background-color: #f2f2f2;\">加载失败,请检查网络设置!</BODY></HTML>";
				view.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			}
		});
	}

	//捕捉返回键的方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// exitTime starts at 0, so the first press always shows the toast; a second press 1500
			// ms later closes the app, while one 2500 ms later only re-arms the timer.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// 空间管理器回收activitys
				AnylysisUtil.closeApp(this);
				exitTime = 0;
				finish();
			}
			// Back is consumed in both branches, so the default finish on Back never runs.
			rs = true;
		} else {
			rs = super.onKeyDown(keyCode, event);
		}
		return rs;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent can time this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
