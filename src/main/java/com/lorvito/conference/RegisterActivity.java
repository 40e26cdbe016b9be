/*
 * Collects email, password, nickname and mobile number from a form, checks the email and password
 * locally, then posts all four to a registration endpoint on a worker thread. A tap on the button
 * sends message 288 to the handler. The handler checks the network, builds the request map and the
 * URL from the stored client id, and starts the thread, which hands the reply back to the UI
 * thread for parsing. A reply with a session key stores the nick name and session key in shared
 * preferences and closes this activity and its parent. A reply with an error code shows the
 * server's message instead.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.ProgressDialog;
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{
	
   public ProgressDialog pdRegister;
   private EditText  txtUser_email,txtUser_password,txtUser_mobile_number,txtUser_nickname;
   private Button btnRegister;
   private String clientId,urlStringRegister,error_msg;
   public  String jsonResponseRegister = null;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_act);
		// Read once here and appended to the registration URL each time message 288 is handled.
		clientId=SharedPrefUtil.getClientId(this);
		getView();
		setOnClicker();
		// Created once and reused. It is shown just before message 288 is sent and dismissed on
		// both the no-network path and the reply path.
		pdRegister = new ProgressDialog(this);
		pdRegister.setMessage("正在提交,请稍后。。。");
	}
	void getView(){
		txtUser_email=(EditText)findViewById(R.id.txtUser_email);
		txtUser_password=(EditText)findViewById(R.id.txtUser_password);
		txtUser_mobile_number=(EditText)findViewById(R.id.txtUser_mobile_number);
		txtUser_nickname=(EditText)findViewById(R.id.txtUser_nickname);
		btnRegister=(Button)findViewById(R.id.btnRegister);
		
	}
	void setOnClicker(){
		btnRegister.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.btnRegister:
			//提交注册信息
			//check
			Pattern pemail = Pattern.compile("[\\w[.-]]+@[\\w[.-]]+\\.[\\w]+");
			if (txtUser_email.getText().toString().trim().equals("")) {
				Toast.makeText(RegisterActivity.this, "请输入邮箱", Toast.LENGTH_SHORT).show();
			}else if (!pemail.matcher(txtUser_email.getText().toString().trim()).matches()) {
				Toast.makeText(RegisterActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
			}else{
				// The trimmed password must be 6 to 12 ASCII letters or digits: "abc123" passes,
				// while "abc12" (five chars) and "abc 123" (inner space) fail.
				Pattern p = Pattern.compile("[a-zA-Z0-9]{6,12}");
				if (txtUser_password.getText().toString().trim().equals("")) {
					Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				}else if (!p.matcher(txtUser_password.getText().toString().trim()).matches()) {
					Toast.makeText(RegisterActivity.this, "密码格式不对", Toast.LENGTH_SHORT).show();
				}else {
					if(	txtUser_email.getText().toString().trim()!=null&txtUser_password.getText().toString().trim()!=null){
						pdRegister.show();
						handler.sendEmptyMessage(288);
					}
				}
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Message 288 starts the registration request on a worker thread and 291 shows the no-network
	 * toast. Both run on the thread that created this handler.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 288:
				// A null result counts as no network, so the dialog is closed and message 291 is
				// queued instead of a request.
				if (NetworkCheck.check(RegisterActivity.this) != null) {
					urlStringRegister = "https://api.medreg.example/rest/passport/register?"
							+ DoctorPublic.URLSTR + clientId;
					Map<String, String> map = new HashMap<String, String>();
					map.put("email", txtUser_email.getText().toString().trim());
					map.put("password", txtUser_password.getText().toString().trim());
					map.put("nickname", txtUser_nickname.getText().toString().trim());
					map.put("mobile", txtUser_mobile_number.getText().toString().trim());
					map.put("source_id", "med330_m_android");
					// Reset so that a request that throws leaves it null and reaches the
					// cannot-connect toast, rather than reparsing an earlier reply.
					jsonResponseRegister = null;
					error_msg = null;
					new Thread() {
						public void run() {
							try {
								// Any exception is only printed, which leaves the response null.
								jsonResponseRegister = ServerClient.excuteHttpUrl("post", urlStringRegister, map, null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// the reply is handled on the UI thread
							handler.post(new Runnable() {
								public void run() {
									pdRegister.dismiss();

									if (jsonResponseRegister != null && !jsonResponseRegister.equals("")) {
										try {
											JSONObject job = new JSONObject(jsonResponseRegister);
							
											String session_key=null;
											// This is a text search of the raw reply, not a key
											// lookup. If the word appears only inside some value,
											// getString throws and the catch below shows the
											// cannot-connect toast.
											if (jsonResponseRegister.contains("session_key")) {
												session_key = job.getString("session_key");
											}
							
											String error_code=null;
											if (jsonResponseRegister.contains("error_code")) {
												error_code = job.getString("error_code");
								
											}
							
											// error_msg is cleared before each request, so a response that lacks
											// it shows no text from an earlier response.
											if (jsonResponseRegister.contains("error_msg")) {	
												 error_msg=job.getString("error_msg");
								
											}
							
											String nick_name=null;
											if (jsonResponseRegister.contains("nick_name")) {
												nick_name=job.getString("nick_name");
											}
							
											// A non-blank session key wins over any error code. If
											// neither is present, nothing is shown and the
											// activity stays open with the dialog already closed.
											if(StringKit.isNotBlank(session_key)){
												SharedPrefUtil.setSharedPrefData(RegisterActivity.this, DoctorPublic.CON_SESSIONKEY_SHARED_PREF, DoctorPublic.NICK_NAME, nick_name);
												SharedPrefUtil.setSharedPrefData(RegisterActivity.this, DoctorPublic.CON_SESSIONKEY_SHARED_PREF, DoctorPublic.SESSION_KEY, session_key);
								
												Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_LONG).show();
												// The parent is finished before this activity, so a
												// successful registration also closes the activity
												// hosting it.
												getParent().finish();
											    finish();}
											else if (StringKit.isNotBlank(error_code)) {
												Toast.makeText(RegisterActivity.this, error_msg, Toast.LENGTH_LONG).show();
												finish();
											}
										} catch (JSONException e1) {
											e1.printStackTrace();
											Toast.makeText(RegisterActivity.this, "无法连接到服务器", Toast.LENGTH_SHORT).show();
										}

									} else{
										Toast.makeText(RegisterActivity.this, "无法连接到服务器", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}.start();
				} else {
					pdRegister.dismiss();
					handler.sendEmptyMessage(291);
				}
				break;
			case 291:
				Toast.makeText(RegisterActivity.this, "无网络，请检查网络！", Toast.LENGTH_LONG).show();
				break;
			}

		}
	};

	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can time this screen's session.
		MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the parent and this activity with a slide animation. Returning true skips
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			getParent().finish();
			this.finish();
			overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
