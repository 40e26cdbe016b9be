/*
 * Hosts the avatar, basic-info and description screens as three tabs. Each tab indicator is a
 * separately inflated view holding one button. Clicking a button selects a tab by index, and the
 * tab-change listener restyles all three so only the selected one has the focus background and
 * white text. Children start camera and gallery requests through this activity, so
 * onActivityResult hands those results to the current child when it implements
 * OnTabActivityResultListener. Back twice within two seconds closes the app.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.util.AnylysisUtil;
import com.umeng.analytics.MobclickAgent;

public class UserTabActivity extends TabActivity{
	private TabHost tabhost;
	private View userPicView;
	private View userInfoView;
	private View userDescView;
	private TextView userPic;
	private TextView userInfo;
	private TextView userDesc;
	private Button button1;
	private Button button2;
	private Button button3;
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any content is added, which getView does; the window feature cannot be
		// requested after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getView();
	}
	/**
	 * 对tab进行处理
	 */
	private void getView(){
		tabhost = getTabHost();
        // Inflates the tab layout straight into the host's content area, with attachToRoot true.
        LayoutInflater.from(this).inflate(R.layout.usertab_activity, tabhost.getTabContentView(), true);
        
        // 用户头像
        userPicView = LayoutInflater.from(this).inflate(R.layout.btnuserpic, null);
        userInfoView = LayoutInflater.from(this).inflate(R.layout.btnuserinfo, null);
        userDescView = LayoutInflater.from(this).inflate(R.layout.btnuserdesc, null);
        button1 = (Button) userPicView.findViewById(R.id.buttona);
        button2 = (Button) userInfoView.findViewById(R.id.buttonb);
        button3 = (Button) userDescView.findViewById(R.id.buttonc);
        
        button1.setText("头像");
        button2.setText("基本信息");   
        button3.setText("个人简介");
        // Starting styles match tab 0 being selected, since the first tab added becomes the
        // current one.
        button1.setBackgroundResource(R.drawable.menu_metting_focus);
        button2.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
        button3.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
        button2.setTextColor(Color.BLACK);
        button3.setTextColor(Color.BLACK);

  		// Indexes 0, 1 and 2 in these listeners follow the order of the addTab calls below;
  		// reordering tabs means updating both.
  		button1.setOnClickListener(new btn1Listener());
  		button2.setOnClickListener(new btn2Listener());
  		button3.setOnClickListener(new btn3Listener());
        
		Intent pic = new Intent(this, UserPicActivity.class);
		tabhost.addTab(tabhost.newTabSpec("userPic").setIndicator(userPicView).setContent(pic));
		Intent info = new Intent(this, UserInfoActivity.class);
		// CLEAR_TOP is set only on the basic-info intent.
		info.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabhost.addTab(tabhost.newTabSpec("userInfo").setIndicator(userInfoView).setContent(info));
		Intent desc = new Intent(this, UserDescActivity.class);
		// The ids userPic, userInfo and userDesc are compared as literal strings in the listener,
		// so renaming one means changing it there too.
		tabhost.addTab(tabhost.newTabSpec("userDesc").setIndicator(userDescView).setContent(desc));

		tabhost.setFocusable(true);
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				// Hides the soft keyboard when switching tabs so it does not stay open over the
				// new screen.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
				// Each id restyles all three buttons; an id matching none of these leaves the
				// styles as they were.
				if (tabId.equals("userPic")) {
					button1.setTextColor(Color.WHITE);
					button1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.menu_metting_focus));
					button2.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
					button2.setTextColor(Color.BLACK);
					button3.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
					button3.setTextColor(Color.BLACK);
				}
				if (tabId.equals("userInfo")) {
					button2.setTextColor(Color.WHITE);
					button2.setBackgroundResource(R.drawable.menu_metting_focus);
					button1.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
					button1.setTextColor(Color.BLACK);
					button3.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
					button3.setTextColor(Color.BLACK);				
				}
				if (tabId.equals("userDesc")) {
					button3.setTextColor(Color.WHITE);
					button3.setBackgroundResource(R.drawable.menu_metting_focus);
					button1.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
					button1.setTextColor(Color.BLACK);
					button2.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
					button2.setTextColor(Color.BLACK);
				} 
			}
		});
	}
	
	/**
	 * 接收返回的结果，通过tab传递给当前的子activity
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent  data) {
	      // This is the activity of the currently selected tab; if the user switched tabs before
	      // the result came back, a different child, or none, gets it.
	      Activity subActivity =
	             this.getLocalActivityManager().getCurrentActivity();
	      if (subActivity instanceof OnTabActivityResultListener) {
	    	  OnTabActivityResultListener listener =(OnTabActivityResultListener) subActivity;
	          listener.onTabActivityResult(requestCode, resultCode, data);
	      }
		// The default handling still runs after forwarding.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class btn1Listener implements View.OnClickListener {
		public void onClick(View v) {
			// Tab 0 is the avatar screen, added first.
			tabhost.setCurrentTab(0);
		}
	}

	private class btn2Listener implements View.OnClickListener {
		public void onClick(View v) {
			tabhost.setCurrentTab(1);
		}
	}

	private class btn3Listener implements View.OnClickListener {
		public void onClick(View v) {
			tabhost.setCurrentTab(2);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause for analytics session timing.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	//捕捉返回键的方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// The first press only shows the toast and records the time; a second press within
			// 2000 ms closes the app, and Back is consumed in both cases.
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
			rs = true;
		} else {
			rs = super.onKeyDown(keyCode, event);
		}
		return rs;
	}
	public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);  
	}  
}
