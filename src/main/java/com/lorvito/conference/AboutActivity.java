/*
 * Shows the installed app's version and, on request, asks a server whether a newer one exists. The
 * version name is parsed as a float in onCreate. The update button checks connectivity and then
 * starts a worker thread. That thread fetches and parses the version JSON and stores the result in
 * fields. It then posts message 1, so checkversion runs on the UI thread and reads those fields.
 * If the server number is higher, a confirmation dialog starts Update with the apk file name and
 * download URL.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.info.Version;
import com.lorvito.conference.json.JsonVersion;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.Update;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 关于界面
 * 
 */
public class AboutActivity extends Activity {
	TextView tvversionCode;
	Button btnback_about,btnUpdate;
	File apkFile;
	String updateTo = null;
	Version version;
	/**
	 * The installed versionName parsed as a float. It stays 0 if the package lookup fails.
	 */
	float versionCode;
	/**
	 * Server version as a float. It stays 0 until a response without error carries a numeric
	 * version, so in that case no update is offered.
	 */
	float newVer;
	String resultUpdate;
	String newVersionCode;
	String newCode = "";

	/**
	 * Runs on the UI thread. What 0 shows a no-network toast; what 1 means the worker thread has
	 * filled newVer, newCode and version.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 访问网络失败
			case 0:
				Toast.makeText(AboutActivity.this, R.string.c_nonet,
						Toast.LENGTH_SHORT).show();
				break;
			// 正式显示检测版本号结果
			case 1:
				checkversion();
				break; 
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_activity);
		getView();
		try {
			// The version name must be numeric. For example, "2.1" becomes 2.1f and is shown as
			// "V2.1".
			versionCode = Float.parseFloat(this.getPackageManager()
					.getPackageInfo("com.lorvito.conference", 0).versionName);
			tvversionCode.setText("V"+versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		btnback_about.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				finish();
			}
		});  

		// 检测最新版本
		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null result from NetworkCheck.check is treated as having no connection.
				if (NetworkCheck.check(AboutActivity.this) != null) {
					getUpdateValue();
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	void getView() {
		btnback_about = (Button) findViewById(R.id.btnback_about);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		tvversionCode = (TextView) findViewById(R.id.versionCode);
	}

	// 检测最新版本
	void getUpdateValue() {
		// The request runs off the UI thread. Its results reach checkversion only through the
		// shared fields and message 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String urlUpdate = "http://api.upgrade-host.example/rest/app/upgrade?"
							+ DoctorPublic.URLSTR
							+ SharedPrefUtil.getClientId(AboutActivity.this)
							+ "&client_os=Android";
					resultUpdate = ServerClient.excuteHttpUrl("get", urlUpdate,
							null, null, null);
					System.out.println("resultUpdate+++++" + resultUpdate);

					version = JsonVersion.getJsonVersion(resultUpdate);
					// The version fields are read only when the server reports no error. Otherwise
					// newVer keeps its earlier value.
					if (version.getError() == null) {
						try {
							newCode =version.getVersion();
							newVer = Float.parseFloat(version.getVersion());
							System.out.println("newVer==" + newVer);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					// Sent even after a server error or a number format failure, so the user still
					// gets a result. It is not sent if the request or parsing throws first.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 比较新版本,跟新版本
	public void checkversion() {
		System.out.println(newVer + "" + "======" + "" + versionCode);
		// Plain float comparison. With server 2.2 and installed 2.1 the dialog appears; "2.10"
		// against "2.1" compares equal, so no update is offered.
		if (newVer > versionCode) {
			new AlertDialog.Builder(AboutActivity.this).setMessage("是否更新最新版本"+newCode+"?").
			 setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Update up = new Update(AboutActivity.this);
					// The first parameter names the file to save; the second is the download
					// address from the server response.
					up.execute(new String[] { "Doctorpda.apk",
							version.getVersionUrl() });
				} // 更新，获取地址
			}).setNegativeButton("取消", null).show();
		} else {
			Toast.makeText(this, "暂无更新", Toast.LENGTH_SHORT).show();
		}
	}

	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired with onPause.
		MobclickAgent.onResume(this); // 友盟
	}
 
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟
	}
}
