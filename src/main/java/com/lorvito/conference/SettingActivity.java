/*
 * Settings screen that signs users in, registers them and signs them out against a remote passport
 * service, switches push messages on or off, clears the card cache and opens the feedback and
 * about screens. The login and register dialogs are built on first use by onCreateDialog under ids
 * 1 and 2. Their buttons check the input, show the shared progress dialog and start a worker
 * thread that posts the form and parses the JSON reply. Workers report back only by sending
 * integer codes to handler, which updates the views on the main thread. The parsed nickname and
 * session key are kept in shared preferences, and the nickname is what decides whether the screen
 * shows as logged in.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one switch in onClick serves every row of the panel,
 * while the dialog buttons use their own anonymous listeners.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	TextView userLogin, tvLogout;
	RelativeLayout userRegister;
	RelativeLayout feedBack, about, clearCache;
	TextView nickname;

	private Button btnRegister;

	/**
	 * Register form fields stay null until dialog 2 has been created once, and the 310 branch of
	 * handler clears them.
	 */
	private EditText txtUser_email, txtUser_password,
			txtUser_mobile_number, txtUser_nickname;

	Intent intent;
	Button newsPush, newsPushO, login_btn;
	/**
	 * Login form fields stay null until dialog 1 has been created once.
	 */
	EditText loginName, loginPass;
	private String urlStringLogin, urlStringRegister;
	private String clientId;
	/**
	 * Holds whichever dialog onCreateDialog built last; the framework keeps the returned dialog
	 * for its id and reuses it.
	 */
	Dialog submitDialog;
	/**
	 * Raw reply bodies are written by a worker thread and read by the parse method that the same
	 * thread calls next.
	 */
	public String jsonResponseLogin = null;
	public String jsonResponseRegister = null;
	public ProgressDialog pd;
	/**
	 * Reset to null at the start of each parse, then filled from the reply's error_msg key before
	 * code 311 is posted, so the toast shows text from the latest reply.
	 */
	private String error_msg;
	/**
	 * Built with no looper argument while the activity is constructed, so handleMessage runs on
	 * the UI thread even though every code is sent from a worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 310:// 注册成功
				Toast.makeText(SettingActivity.this, "注册成功",
						Toast.LENGTH_LONG).show();
				pd.dismiss();
				// dismissDialog takes the id given to showDialog, and 2 is the register dialog.
				dismissDialog(2);
				userLogin.setVisibility(View.GONE);
				nickname.setVisibility(View.VISIBLE);
				nickname.setText(SharedPrefUtil.getNickName(SettingActivity.this));
				tvLogout.setVisibility(View.VISIBLE);
				// The dialog object is reused on the next showDialog(2), so the form is emptied
				// here rather than rebuilt.
				txtUser_email.setText("");
				txtUser_password.setText("");
				txtUser_mobile_number.setText("");
				txtUser_nickname.setText("");
				break;
			case 293:// 登录成功
				Toast.makeText(SettingActivity.this, "登录成功",
						Toast.LENGTH_LONG).show();
				pd.dismiss();
				// Id 1 is the login dialog, which is also reused later, hence the clearing below.
				dismissDialog(1);
				userLogin.setVisibility(View.GONE);
				nickname.setVisibility(View.VISIBLE);
				nickname.setText(SharedPrefUtil.getNickName(SettingActivity.this));
				tvLogout.setVisibility(View.VISIBLE);
				loginName.setText("");
				loginPass.setText("");
				break;
			case 272:// 无网络
				Toast.makeText(SettingActivity.this, "无网络，请检查网络！",
						Toast.LENGTH_LONG).show();
				pd.dismiss();
				break;
			case 273:// 服务器无响应
				Toast.makeText(SettingActivity.this, "无法连接到服务器",
						Toast.LENGTH_SHORT).show();
				pd.dismiss();
				break;
			// The text comes from error_msg, which getLoginStr or getRegisterStr sets before
			// posting this code.
			case 311:// 服务器返回错误
				Toast.makeText(SettingActivity.this, error_msg,
						Toast.LENGTH_LONG).show();
				pd.dismiss();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		// Read once here and appended to both the login and the register URL.
		clientId = SharedPrefUtil.getClientId(this);
		getView();
		setOnclickListeners();
		// One progress dialog serves login and register, and each handler branch dismisses it.
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交,请稍后。。。");
		// A stored nickname counts as being logged in; logout clears the preference file that
		// holds it, which resets this check.
		if (StringKit.isNotBlank(SharedPrefUtil.getNickName(this))) {
			userLogin.setVisibility(View.GONE);
			tvLogout.setVisibility(View.VISIBLE);
			nickname.setVisibility(View.VISIBLE);
			nickname.setText(SharedPrefUtil.getNickName(this));
		}
		// The panel starts afresh on each opening, so the push switch shows the state kept in
		// MainActivity.
		if (!MainActivity.pushOn) {
			newsPushO.setVisibility(View.VISIBLE);
			newsPush.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化控件
	 */
	void getView() {
		userLogin = (TextView) findViewById(R.id.tvuserLogin);
		nickname = (TextView) findViewById(R.id.nickname);
		userRegister = (RelativeLayout) findViewById(R.id.userRegister);
		tvLogout = (TextView) findViewById(R.id.tvLogout);
		newsPush = (Button) findViewById(R.id.btnOpen);
		newsPushO = (Button) findViewById(R.id.btnOpenO);
		clearCache = (RelativeLayout) findViewById(R.id.clearCache);
		feedBack = (RelativeLayout) findViewById(R.id.feedback);
		about = (RelativeLayout) findViewById(R.id.about);
	}

	/**
	 * 添加按钮事件监听
	 */
	void setOnclickListeners() {
		userLogin.setOnClickListener(this);
		userRegister.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		newsPush.setOnClickListener(this);
		newsPushO.setOnClickListener(this);
		clearCache.setOnClickListener(this);
		feedBack.setOnClickListener(this);
		about.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvuserLogin:// 登录
			// The first showDialog(1) makes onCreateDialog build the login dialog, and later calls
			// reuse it.
			showDialog(1);
			break;
		case R.id.tvLogout:// 注销
			// Clearing the whole session preference file removes both the nickname and the session
			// key written by the parse methods.
			SharedPrefUtil.clearSharedPrefData(this,
					DoctorPublic.CON_SESSIONKEY_SHARED_PREF);
			userLogin.setVisibility(View.VISIBLE);
			nickname.setVisibility(View.GONE);
			tvLogout.setVisibility(View.GONE);
			break;
		case R.id.userRegister:// 注册
			showDialog(2);
			break;
		// btnOpen is visible while push is on, so pressing it stops the service and records the
		// new state in MainActivity.pushOn for the next onCreate.
		case R.id.btnOpen:// 关闭新闻推送
			newsPushO.setVisibility(View.VISIBLE);
			newsPush.setVisibility(View.GONE);
			MessageManager.getInstance().stopService(getApplicationContext());
			MainActivity.pushOn = false;
			break;
		case R.id.btnOpenO:// 打开新闻推送
			newsPushO.setVisibility(View.GONE);
			newsPush.setVisibility(View.VISIBLE);
			MessageManager.getInstance()
					.initialize(getApplicationContext());
			MainActivity.pushOn = true;
			break;
		case R.id.clearCache:// 清理缓存
			new AlertDialog.Builder(this)
					.setTitle("清理缓存")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String sdState = Environment
											.getExternalStorageState();
									// Cache files are deleted only while external storage is
									// mounted; listFiles returns null when the path is not a
									// readable directory, hence the null check.
									if (sdState.equals(Environment.MEDIA_MOUNTED)) {
										// 删除缓存文件
										File file = new File(
												DoctorPublic.SDFILE_PATH);
										File[] files = file.listFiles();
										if (files != null) {
											for (int i = 0; i < files.length; i++) {
												deleteFile(files[i]);
											}
										}
									} else {
										Toast.makeText(SettingActivity.this,
												"无储存卡！", Toast.LENGTH_SHORT)
												.show();
									}
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.feedback: // 意见反馈
			intent = new Intent(this, SuggestActivity.class);
			startActivity(intent);
			break;
		case R.id.about: // 关于
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 删除文件
	 */
	void deleteFile(File file) {
		// Recurses so that a directory is emptied before the final delete, because File.delete
		// fails on a non-empty directory; for a plain file that second delete finds nothing left.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}

	/**
	 * Called the first time showDialog is used with an id: 1 builds the login dialog and 2 the
	 * register dialog, and any other id returns whatever submitDialog held last.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			View loginView = LayoutInflater.from(this).inflate(
					R.layout.login_activity, null);
			// Uses the enclosing activity's context rather than this activity's.
			submitDialog = new Dialog(getParent());
			submitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			submitDialog.setContentView(loginView);
			login_btn = (Button) loginView
					.findViewById(R.id.login_btn);
			loginName = (EditText) loginView
					.findViewById(R.id.loginName);
			loginPass = (EditText) loginView
					.findViewById(R.id.loginPass);
			login_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The account must be non-empty after trimming, and then the password; the
					// first empty one gets its own toast, otherwise the progress dialog shows and
					// the login thread starts.
					if (!loginName.getText().toString().trim().equals("")
							&& loginName.getText().toString().trim() != null) {
						if (!loginPass.getText().toString().trim()
								.equals("")
								&& loginPass.getText().toString()
										.trim() != null) {
							if (loginName.getText().toString().trim() != null
									& loginPass.getText().toString()
											.trim() != null) {
								pd.show();
								getLoginValue();
							}
						} else {
							Toast.makeText(SettingActivity.this, "请输入密码",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(SettingActivity.this, "请输入账号",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		if (id == 2) {
			View registerView = LayoutInflater.from(this).inflate(
					R.layout.register_activity, null);
			submitDialog = new Dialog(getParent());
			submitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			submitDialog.setContentView(registerView);
			// 获取控件对象
			txtUser_email = (EditText) registerView.findViewById(R.id.txtUser_email);
			txtUser_password = (EditText) registerView
					.findViewById(R.id.txtUser_password);
			txtUser_mobile_number = (EditText) registerView
					.findViewById(R.id.txtUser_mobile_number);
			txtUser_nickname = (EditText) registerView
					.findViewById(R.id.txtUser_nickname);
			btnRegister = (Button) registerView
					.findViewById(R.id.btnRegister);// 注册
			// 监听按钮
			btnRegister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 正则验证 邮箱
					Pattern pemail = Pattern.compile("[\\w[.-]]+@[\\w[.-]]+\\.[\\w]+");
					if (txtUser_email.getText().toString().trim().equals("")) {
						Toast.makeText(SettingActivity.this, "请输入邮箱",
								Toast.LENGTH_SHORT).show();
					} else if (!pemail.matcher(
							txtUser_email.getText().toString().trim())
							.matches()) {
						Toast.makeText(SettingActivity.this, "邮箱格式不正确",
								Toast.LENGTH_SHORT).show();
					} else {
						// 正则验证 密码
						Pattern p = Pattern.compile("[a-zA-Z0-9]{6,12}");
						if (txtUser_password.getText().toString().trim()
								.equals("")) {
							Toast.makeText(SettingActivity.this, "请输入密码",
									Toast.LENGTH_SHORT).show();
						} else if (!p.matcher(
								txtUser_password.getText().toString().trim())
								.matches()) {
							Toast.makeText(SettingActivity.this, "密码格式不对",
									Toast.LENGTH_SHORT).show();
						} else if ((txtUser_email.getText().toString().trim() != null)
								& (txtUser_password.getText().toString().trim() != null)) {
							pd.show();
							getRegisterValue();
						}
					}
				}
			});
		}
		return submitDialog;
	}

	/** 执行登录操作 */
	void getLoginValue() {
		// The request runs off the main thread, and every outcome goes back through handler codes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null result from NetworkCheck leads to code 272 and no request.
				if (NetworkCheck.check(SettingActivity.this) != null) {
					// 获取定位信息
					String address = SharedPrefUtil.getLocationAddress(SettingActivity.this);
					// The stored location is sent with the login, and xy entries 0 and 1 become
					// location_x and location_y.
					String [] xy=SharedPrefUtil.getLocationXY(SettingActivity.this);
					// The URL is the login endpoint, then DoctorPublic.URLSTR, then the stored
					// clientId.
					urlStringLogin = "https://api.app.example/rest/passport/login?"
							+ DoctorPublic.URLSTR + clientId;
					Map<String, String> params = new HashMap<String, String>();
					params.put(
							"email",
							loginName.getText()
									.toString().trim());
					params.put(
							"password",
							(loginPass.getText().toString().trim()));
					params.put("source_id", "med330_m_android");

					params.put("location", address);
					params.put("location_x", xy[0]);
					params.put("location_y", xy[1]);
					try {
						// Any exception from the request, a failed connection included, becomes
						// code 273.
						jsonResponseLogin = ServerClient.excuteHttpUrl("post",
								urlStringLogin, params, null, null);
						// Parsing also runs on this worker thread, so getLoginStr only writes
						// preferences and posts codes.
						getLoginStr();
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(273);
					}
				} else {
					handler.sendEmptyMessage(272);
					pd.dismiss();
				}
			}
		}).start();
	}

	/**
	 * A blank body gives 273. Each key is read only when its name appears somewhere in the raw
	 * text, since getString throws on a missing key. A session_key posts 293 and a non-blank
	 * error_code posts 311, so a reply with both posts both. A malformed reply gives 273.
	 */
	void getLoginStr() {
		if (StringKit.isBlank(jsonResponseLogin)) {
			handler.sendEmptyMessage(273);
			return;
		}
		error_msg = null;
		try {
			JSONObject job = new JSONObject(jsonResponseLogin);
			String session_key = null;
			if (jsonResponseLogin.contains("session_key")) {
				session_key = job
						.getString("session_key");
			}
			String error_code = null;
			if (jsonResponseLogin.contains("error_code")) {
				error_code = job.getString("error_code");
			}
			if (jsonResponseLogin.contains("error_msg")) {
				error_msg = job.getString("error_msg");
			}
			String nick_name = null;
			if (jsonResponseLogin
					.contains("nick_name")) {
				nick_name = job.getString("nick_name");
			}
			// The nickname is saved before any code is posted, so the 293 branch finds it through
			// SharedPrefUtil.getNickName.
			if (nick_name != null) {
				SharedPrefUtil.setSharedPrefData(this,
						DoctorPublic.CON_SESSIONKEY_SHARED_PREF,
						DoctorPublic.NICK_NAME, nick_name);
			}
			if (session_key != null) {
				SharedPrefUtil.setSharedPrefData(this,
						DoctorPublic.CON_SESSIONKEY_SHARED_PREF,
						DoctorPublic.SESSION_KEY, session_key);
				handler.sendEmptyMessage(293);
			}
			if (StringKit.isNotBlank(error_code)) {
				handler.sendEmptyMessage(311);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(273);
		}
	}

	/** 执行注册方法 */
	void getRegisterValue() {
		// Same flow as login but with nickname and mobile instead of location, and success is
		// reported as 310.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (NetworkCheck.check(SettingActivity.this) != null) {
					urlStringRegister = "https://api.app.example/rest/passport/register?"
							+ DoctorPublic.URLSTR + clientId;
					Map<String, String> params = new HashMap<String, String>();
					params.put(
							"email",
							txtUser_email.getText()
									.toString().trim());
					params.put(
							"password",
							txtUser_password
									.getText().toString()
									.trim());
					params.put(
							"nickname",
							txtUser_nickname
									.getText().toString()
									.trim());
					params.put(
							"mobile",
							txtUser_mobile_number.getText().toString()
									.trim());
					params.put("source_id", "med330_m_android");
					try {
						jsonResponseRegister = ServerClient.excuteHttpUrl(
								"post", urlStringRegister, params, null, null);
						getRegisterStr();
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(273);
					}
				} else {
					handler.sendEmptyMessage(272);
				}
			}
		}).start();
	}

	/** 处理注册返回字串 */
	void getRegisterStr() {
		// Mirrors getLoginStr: an empty body or bad JSON gives 273, a session_key posts 310 and a
		// non-blank error_code posts 311.
		if (jsonResponseRegister == null || jsonResponseRegister.equals("")) {
			handler.sendEmptyMessage(273);
			return;
		}
		error_msg = null;
		try {
			JSONObject job = new JSONObject(jsonResponseRegister);
			String session_key = null;
			if (jsonResponseRegister
					.contains("session_key")) {
				session_key = job
						.getString("session_key");
			}
			String error_code = null;
			if (jsonResponseRegister.contains("error_code")) {
				error_code = job.getString("error_code");
			}
			if (jsonResponseRegister.contains("error_msg")) {
				error_msg = job.getString("error_msg");
			}
			String nick_name = null;
			if (jsonResponseRegister
					.contains("nick_name")) {
				nick_name = job.getString("nick_name");

			}
			// Saved before 310 is posted so the handler can show the new nickname at once.
			if (nick_name != null) {
				SharedPrefUtil.setSharedPrefData(this,
						DoctorPublic.CON_SESSIONKEY_SHARED_PREF,
						DoctorPublic.NICK_NAME, nick_name);
			}
			if (session_key != null) {
				SharedPrefUtil.setSharedPrefData(this,
						DoctorPublic.CON_SESSIONKEY_SHARED_PREF,
						DoctorPublic.SESSION_KEY, session_key);
				handler.sendEmptyMessage(310);
			}
			if (StringKit.isNotBlank(error_code)) {
				handler.sendEmptyMessage(311);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(273);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the analytics agent, paired with the pause call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
