/*
 * Shows a conference sign-up web page in an embedded WebView and offers a button that opens the
 * sign-up notes page in ConDescActivity. onCreate reads the url, title and con_id extras,
 * configures the WebView through initWebView and then loads the url. The WebView is only placed
 * into the lineargetvalue container once a page finishes loading, replacing whatever that
 * container held. Pages can call saveSign on the JavaScript object named "sign" to record, in a
 * cache file keyed by conId, that this conference's sign-up was saved.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

/**
 * 线上会议WebView 查看链接
 */
public class ConSignActivity extends Activity {

    private WebView webView = null;
    private String url = "";
    private String title = "";
    private String conId = "";
    private SharedPreferences sp;
    private Button know;
    private LinearLayout lineargetvalue;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.c_desc);
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        conId = getIntent().getStringExtra("con_id");
        know = (Button) findViewById(R.id.know);
        know.setVisibility(View.VISIBLE);
        lineargetvalue = (LinearLayout) findViewById(R.id.lineargetvalue);
        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText(title);
        // Created in code rather than from the layout, so it stays off screen until onPageFinished
        // inserts it.
        webView = new WebView(this);
        // Settings, the JavaScript bridge and the client must be in place before loadUrl, or the
        // first page would load without them.
        initWebView(lineargetvalue);
        webView.loadUrl(url);
        Button btnback = (Button) findViewById(R.id.btnback);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_left_ins,
                        R.anim.push_left_outs);
            }
        });
        know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The focus background is set here and is not reset by this activity.
                know.setBackgroundResource(R.drawable.bmxz_focus);
                Intent intent = new Intent(ConSignActivity.this,
                        ConDescActivity.class);
                // The notes page is picked out by conId, so a missing con_id extra yields a query
                // with an empty or "null" id.
                intent.putExtra("url", "http://www.conference.example/mp/con/sign/notes?con_id=" + conId);
                intent.putExtra("title","报名须知");
                startActivity(intent);
            }
        });
    }

    private void initWebView(final LinearLayout ll) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        // A non-null result is taken as meaning a connection exists: pages are then always fetched
        // fresh; offline, only cached copies are used.
        if (NetworkCheck.check(this) != null) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
        webSettings.setJavaScriptEnabled(true);

        webView.requestFocus();

        //保存报名信息
        webView.addJavascriptInterface(new Object() {
            // The toast is skipped for a blank msg, but the "true" flag is written in every case,
            // so a page can record sign-up silently.
            public void saveSign(String msg) {
                if (StringKit.isNotBlank(msg)){
                    Toast.makeText(ConSignActivity.this,msg, Toast.LENGTH_SHORT).show();
                }
                try {
                    ConfigCache.setConfigCache("true", "con_collect" + conId + ".txt");
                } catch (Exception e) {
                    Log.e("ConSignActivity", "写缓存时发生异常!");
                    e.printStackTrace();
                }
            }
        }, "sign");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                ll.setGravity(Gravity.TOP);
                super.onPageFinished(view, url);
                // Clearing the container first lets this run after every page finish without
                // adding the WebView to a parent it already has.
                ll.removeAllViews();
                ll.addView(view);
                view.requestFocus();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 其他网站的链接在浏览器中打开
                if (!Uri.parse(ConSignActivity.this.url).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Same-host links are loaded in this WebView, and returning true stops a second,
                // default load.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                String data = "<HTML><BODY style=\"background-color: #f2f2f2;\">加载失败,请检查网络设置!</BODY></HTML>";
                // The failed page is replaced with a local notice, with no base URL since it
                // refers to no other resources.
                view.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its container before destroy so the layout no longer
        // references a destroyed view.
        lineargetvalue.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }
}
