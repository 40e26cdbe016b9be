/*
 * Shows and edits the remark of the logged-in account, which is identified by the session key. On
 * open, the account JSON cached under the session key is parsed; with a network the server copy is
 * fetched, cached and shown instead, and without one the cached remark is shown. The update button
 * sends the remark to the server and shows the message from the reply in a toast. Pressing Back
 * twice within two seconds leaves the screen and records the app close.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvito.conference.info.Account;
import com.lorvito.conference.info.JsonMsg;
import com.lorvito.conference.json.MsgJson;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.JsonUtil;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户备注信息界面
 */
public class UserDescActivity extends Activity{
	private String url="";
	private Account account;
	private EditText remark;
	private Button button;
	private String cacheFileName;
	private String sessionKey;
	private JsonMsg jsonMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userdesc_activity);
		sessionKey=SharedPrefUtil.getSessionKey(this);
		remark=(EditText) findViewById(R.id.remark);
		button=(Button) findViewById(R.id.updateRemark);
		url="http://www.confdata.example/"
				+ "api/my/account/find?account_id=" + sessionKey;
		if(StringKit.isNotBlank(sessionKey)){
			// Each session key gets its own cache file, so remarks of different accounts do not
			// mix.
			cacheFileName=sessionKey+"userdesc.txt";
		}
		getCacheData();
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(NetworkCheck.check(UserDescActivity.this)!=null){
					// The remark is URL-encoded because it travels as a query parameter, e.g. a
					// space becomes %20.
					String updateUrl="http://www.confdata.example/"
							+ "api/my/account/update?account_id=" + sessionKey + "&remark="+Uri.encode(remark.getText().toString());
					// the request runs on its own thread, the toast on the UI thread
					new Thread(new Runnable() {
						public void run() {
							try {
								String values=ServerClient.excuteHttpUrl("post",
										updateUrl, null, null, null);
								jsonMsg=MsgJson.getJsonMsg(values);
								// The message is copied into a final local so the UI-thread
								// runnable can show it.
								final String msg=jsonMsg.getMsg();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(UserDescActivity.this, msg, Toast.LENGTH_SHORT).show();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}else{
					Toast.makeText(UserDescActivity.this, R.string.c_nonet, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 获取缓存信息
	 */
	private void getCacheData(){
		Class<Account> c=Account.class;
		String value=ConfigCache.getConfigCache(cacheFileName);
		// Parsed before the network check so that an offline open can still show the cached
		// remark.
		account=JsonUtil.getJson(c, value);
		if(NetworkCheck.check(this)!=null){
			getServerValues();
		}else{
			if(account!=null){
				remark.setText(account.getDesc());
			}
		}
	}
	
	/**
	 * 刷新获取数据，并写入缓存
	 */
	private void getServerValues(){
		// the request runs on its own thread, the remark is shown on the UI thread
		new Thread(new Runnable() {
			public void run() {
				try {
					Class<Account> c=Account.class;
					String values=ServerClient.excuteHttpUrl("get",
							url, null, null, null);
					account=JsonUtil.getJson(c, values);
					// Only a reply that parses into an Account replaces the cache, so a bad
					// response leaves the last good copy on disk.
					if(account!=null){
						ConfigCache.setConfigCache(values,cacheFileName);
						runOnUiThread(new Runnable() {
							public void run() {
								remark.setText(account.getDesc());
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// A second Back within 2000 ms of the previous one exits; e.g. presses at 10000 and 11500
		// ms exit, while a second press at 12500 ms only shows the hint again and restarts the
		// window. exitTime starts at 0, so the first press always shows the hint.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000L) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} 
			else {
				AnylysisUtil.closeApp(this);
				exitTime = 0;
				finish();
			}
			// Back is always consumed, so only the second press finishes the activity.
			return true;
		}
		else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * 友盟使用
	 */
	@Override 
	protected void onResume() { 
		super.onResume(); 
		MobclickAgent.onResume(this); 
	} 
	
	/**
	 * 友盟使用
	 */
	@Override 
	protected void onPause() { 
		super.onPause(); 
		MobclickAgent.onPause(this); 
	}
}
