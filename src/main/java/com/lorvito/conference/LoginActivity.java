/*
 * Handles sign-in: the login button checks that the account and password are not blank, shows the
 * progress dialog and sends REQUEST to the handler. The handler checks for a network, builds the
 * POST fields from the credentials and the stored location, and calls ServerClient on a new
 * thread. The reply comes back to the handler's thread through a posted runnable. That runnable
 * dismisses the dialog and either stores the session key and nick name or shows the server's
 * error. The worker and the runnable share jsonResponse and error_msg.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	Button login_btn;
	EditText loginName;

	EditText loginPass;

	Intent intent;

	/**
	 * Read from shared preferences in onCreate and appended to the login URL after
	 * DoctorPublic.URLSTR.
	 */
	private String clientId;
	private String urlString;
	private static final int REQUEST = 1;
	/**
	 * Written by the worker thread and read by the runnable it posts afterwards; it stays null
	 * when the request throws, which the runnable reports as a failed connection.
	 */
	public String jsonResponse = null;
	/**
	 * Set only when the reply contains "error_msg"; it is shown when the reply carries an
	 * error_code but no session key.
	 */
	private String error_msg;
	public ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		// 获取clientId
		clientId = SharedPrefUtil.getClientId(this);

		getView();
		setOnclickListeners();
		// Created once and reused for every attempt; onClick shows it, and it is dismissed either
		// when no network is found or when the reply is handled.
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交,请稍后。。。");
	}

	void getView() {

		login_btn = (Button) findViewById(R.id.login_btn);
		loginName = (EditText) findViewById(R.id.loginName);
		loginPass = (EditText) findViewById(R.id.loginPass);

	}

	void setOnclickListeners() {

		login_btn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// Only trimmed text counts, so an account of spaces is treated as empty; the account
			// is checked before the password, so at most one toast appears per click.
			if (loginName.getText().toString().trim().equals("")
					|| loginName.getText().toString().trim() == null) {
				Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT)
						.show();
			} else if (loginPass.getText().toString().trim().equals("")
					|| loginPass.getText().toString().trim() == null) {
				Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT)
						.show();
			} else if (loginName.getText().toString().trim() != null
					& loginPass.getText().toString().trim() != null) {
				// The handler checks the network; the request runs on a worker thread and the
				// dialog is dismissed when its reply is handled.
				pd.show();
				handler.sendEmptyMessage(REQUEST);
			}
			break;

		default:
			break;

		}
	}

	/**
	 * Message REQUEST starts the login request on a worker thread; message 291 only shows the
	 * no-network toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291:
				Toast.makeText(LoginActivity.this, "无网络，请检查网络！",
						Toast.LENGTH_LONG).show();

				break;
			case REQUEST:

				// A non-null result is taken as network available; otherwise the dialog is closed
				// and message 291 shows the no-network toast.
				if (NetworkCheck.check(LoginActivity.this) != null) {
					// 获取定位信息
					String address = SharedPrefUtil.getLocationAddress(LoginActivity.this);
					// Index 0 is sent as location_x and index 1 as location_y.
					String[] xy = SharedPrefUtil.getLocationXY(LoginActivity.this);
					
					// 获取地址
					urlString = "https://api.conference.example/rest/passport/login?" + DoctorPublic.URLSTR
							+ clientId;

					Map<String, String> map = new HashMap<String, String>();
					map.put("email", loginName.getText().toString().trim());
					map.put("password", loginPass.getText().toString().trim());
					map.put("source_id", "conference_m_android");
					map.put("location", address);
					map.put("location_x", xy[0]);
					map.put("location_y", xy[1]);

					// Cleared before each attempt so a reply or message left from an earlier login
					// is not mistaken for this one.
					jsonResponse = null;
					error_msg = null;
					new Thread() {
						public void run() {
							try {

								// Any exception is printed and swallowed; jsonResponse then stays
								// null and the runnable below shows the cannot-connect toast.
								jsonResponse = ServerClient.excuteHttpUrl("post",
										urlString, map, null, null);

							} catch (Exception e) {
								e.printStackTrace();

							}

							// the reply is handled on the UI thread
							handler.post(new Runnable() {
								public void run() {
									// The dialog is closed first, on every path, before the reply
									// is inspected.
									pd.dismiss();
									if (StringKit.isBlank(jsonResponse)) {
										Toast.makeText(LoginActivity.this, "无法连接到服务器",
												Toast.LENGTH_SHORT).show();
										return;
									}

									JSONObject job;
									try {
										job = new JSONObject(jsonResponse);
										String session_key = null;
										// Each key is looked up in the raw text before getString,
										// because getString throws on a missing key; e.g.
										// {"error_code":"1","error_msg":"x"} leaves session_key
										// null and ends in the error toast showing "x".
										if (jsonResponse.contains("session_key")) {
											session_key = job.getString("session_key");
										}
										String error_code = null;
										if (jsonResponse.contains("error_code")) {
											error_code = job.getString("error_code");
										}

										if (jsonResponse.contains("error_msg")) {
											error_msg = job.getString("error_msg");
										}

										// A session key wins over any error_code; nick_name is
										// then required, and if it is missing getString throws and
										// the catch below shows the cannot-connect toast.
										if (StringKit.isNotBlank(session_key)) {
											String nick_name = job.getString("nick_name");
											SharedPrefUtil.setSharedPrefData(LoginActivity.this,
													DoctorPublic.CON_SESSIONKEY_SHARED_PREF,
													DoctorPublic.NICK_NAME, nick_name);

											SharedPrefUtil.setSharedPrefData(LoginActivity.this,
													DoctorPublic.CON_SESSIONKEY_SHARED_PREF,
													DoctorPublic.SESSION_KEY, session_key);

											Toast.makeText(LoginActivity.this, "登录成功",
													Toast.LENGTH_LONG).show();
							
											// On success both the parent activity and this one are
											// closed.
											LoginActivity.this.getParent().finish();
											LoginActivity.this.finish();
										} else if (StringKit.isNotBlank(error_code)) {

											Toast.makeText(LoginActivity.this, error_msg,
													Toast.LENGTH_LONG).show();

										}

									} catch (JSONException e) {
										// A reply that is not valid JSON is reported the same way
										// as no reply at all.
										System.out.println("抛异常了。。。");
										e.printStackTrace();
										Toast.makeText(LoginActivity.this, "无法连接到服务器",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}.start();

				} else {
					pd.dismiss();
					handler.sendEmptyMessage(291);
				}

				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the press-down of the back key is taken; it closes the parent as well as this
		// activity, plays the slide animation and returns true so the default back handling does
		// not run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.getParent().finish();
			this.finish();
			overridePendingTransition(R.anim.push_left_ins,
					R.anim.push_left_outs);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
