/*
 * Feedback form that posts the entered text and an optional email to the server and reports the
 * outcome with a toast. Every step passes through one Handler as a message code: 3 starts the
 * request, 1 and 291 report empty input and no network, 0 carries a received reply, 4 reports
 * failure and 5 success. The worker thread stores the raw reply in jsonResponse before sending 0,
 * so the Handler reads it afterwards on the UI thread. The progress dialog shown on submit is
 * dismissed on every ending path; on empty input it is never shown.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestActivity extends Activity implements View.OnClickListener {
	/**
	 * Handler code that starts the upload; handleMessage switches on these codes and on literal
	 * numbers.
	 */
	private static final int REQUEST = 3;
	private EditText suggest, suggestMail;
	private Button feed_back;
	private final int CONNULL = 1;
	private final int SUCCESS = 2;
	private String clientId;
	String suggestUrl;
	private Button commit;
	private String content;
	private ProgressDialog waitProgressDialog = null;
	// 用与返回是否提交成功
	public String jsonResponse = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suggest_activity);
		this.clientId = SharedPrefUtil.getClientId(this);
		getViews();
		commit.setOnClickListener(this);
		feed_back.setOnClickListener(this);
		waitProgressDialog = new ProgressDialog(this);
		waitProgressDialog.setMessage("正在提交");
	}

	private void getViews() {
		commit = (Button) findViewById(R.id.commit);
		feed_back=(Button) findViewById(R.id.btn_Feed_back);
		suggest = (EditText) findViewById(R.id.suggest);
		suggestMail = (EditText) findViewById(R.id.suggestMail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			// The text is trimmed, so whitespace-only input counts as empty and is rejected with
			// the CONNULL toast.
			content = suggest.getText().toString().trim();
			if (content == null || "".equals(content)) {
				handler.sendEmptyMessage(CONNULL);
			} else {
				if (content != null) {
					waitProgressDialog.show();
					handler.sendEmptyMessage(REQUEST);
				}
			}
			break;
		case R.id.btn_Feed_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Created on the UI thread together with the activity, so handleMessage runs there even when
	 * the worker thread sends to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST:
				if (NetworkCheck.check(SuggestActivity.this) != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							 // content and the email text are read when the thread runs; the email
							 // may be empty.
							 suggestUrl = "http://api.meetapp.example/rest/app/feedback/post?" + DoctorPublic.URLSTR + SuggestActivity.this.clientId;
							 Map<String, String> map = new HashMap<String,String>();
							 map.put("content", content);
							 map.put("email", suggestMail.getText().toString());
							 try {
								jsonResponse = ServerClient.excuteHttpUrl("post", suggestUrl, map, null, null);
								handler.sendEmptyMessage(0);
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
						}
					}).start();
				} else {
					waitProgressDialog.dismiss();
					// The dialog is dismissed before the no-network toast because the request
					// never starts.
					handler.sendEmptyMessage(291);
				}

				break;
			case 291:
				Toast.makeText(SuggestActivity.this, "无网络，请检查网络！",
						Toast.LENGTH_LONG).show();
				break;
			case CONNULL:
				Toast.makeText(SuggestActivity.this, "您未输入内容，请输入！",
						Toast.LENGTH_LONG).show();
				break;
			case 0:
                JSONObject jsonFeed;
                try {
                    jsonFeed = new JSONObject(jsonResponse);
                    // Success needs a "success" field whose value reads as "true", e.g.
                    // {"success":"true"}; a reply without it, an unparsable reply or any other
                    // value falls through to code 4.
                    if (jsonResponse.contains("success")) {
                        String returlVal = jsonFeed.getString("success");
                        if("true".equals(returlVal)){
                                handler.sendEmptyMessage(5);
                                return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
				// anything but success reports the failure
				handler.sendEmptyMessage(4);
				break;
			case 4:
				waitProgressDialog.dismiss();
				Toast.makeText(SuggestActivity.this, "提交失败", Toast.LENGTH_LONG)
						.show();
				break;
			case 5:
				waitProgressDialog.dismiss();
				// The fields are cleared only on success, so a failed submission can be retried
				// without retyping.
				suggest.setText("");
				suggestMail.setText("");
				Toast.makeText(SuggestActivity.this, "提交成功", Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};

	/**
	 * 以下为友盟
	 */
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
}
