/*
 * Hosts the app's screens inside an ActivityGroup: four bottom image tabs and a settings button
 * swap embedded activity windows into one of two containers. A tab click highlights its icon and
 * calls switchActivity. That method resets the settings state and then embeds the target through
 * the local activity manager. For the collect, business-card and user tabs without a stored
 * session key, it opens the login dialog for a result instead. onActivityResult opens the
 * requested tab once a session key exists, and otherwise falls back to the meeting tab. onCreate
 * also starts the push SDK and, on a background thread, starts location at most once per stored
 * day of month.
 */
package com.lorvito.conference;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class MainActivity extends ActivityGroup {

	/**
	 * Taken from the application's MapApplication and assigned only when startLoc decides to run
	 * location.
	 */
	private LocationClient mLocClient;
	private ImageView linMeetting, linCollect, linBusinessCard, linUser;
	private Intent intent = null;
	/**
	 * Static content container for the embedded tab screens; onCreate replaces it each time the
	 * activity is created.
	 */
	public static LinearLayout linear;
	public static LinearLayout linear_setting;
	/**
	 * Whether news push is on: onCreate turns it on, the settings switch changes it, and a freshly
	 * started SettingActivity shows it.
	 */
	public static boolean pushOn;
	private Button btnSet;
	/**
	 * Day of month as text, compared with the value stored under DoctorPublic.DAY.
	 */
	private String day;
	private LocationClientOption option = new LocationClientOption();
	private RelativeLayout header;
	/**
	 * Request codes for the login dialog; onActivityResult maps each one back to the tab that
	 * asked for login.
	 */
	private int LOGNIN_REGISTER_BUSINESSCARD = 10;
	private int LOGNIN_REGISTER_USERTAB = 20;
	private int LOGNIN_REGISTER_COLLECT = 30;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activitygroup);
		MessageManager pushManager = MessageManager.getInstance();
        // SDK初始化
        pushManager.initialize(this.getApplicationContext());
        pushOn = true;
        getView();
        startLoc();
        registerListener();
        // The icons are set to the meeting tab's focused state so they match the screen opened
        // next.
        linCollect.setImageResource(R.drawable.nav_collect_normal);
		linBusinessCard.setImageResource(R.drawable.nav_card_normal);
		linUser.setImageResource(R.drawable.nav_center_normal);
		linMeetting.setImageResource(R.drawable.nav_meeting_focus);
		switchActivity(MEETING_ACTIVITY2);
		
	}

	private void getView() {
		linear = (LinearLayout) findViewById(R.id.linearLayoutsss);
		linear_setting = (LinearLayout) findViewById(R.id.linearLayout_setting);
		btnSet = (Button) findViewById(R.id.btnSet);
		linMeetting = (ImageView) findViewById(R.id.imageView1);
		linCollect = (ImageView) findViewById(R.id.imageView2);
		linBusinessCard = (ImageView) findViewById(R.id.imageView3);
		linUser = (ImageView) findViewById(R.id.imageView4);
		header = (RelativeLayout) findViewById(R.id.relativeLayout1);
	}
	/**
	 * 启动定位
	 * 判断今天是不是打开软件,是,不启动定位;否,启动定位
	 */
	private void startLoc() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Only the day of month is compared, so a stored "12" and today being the 13th
				// starts location, while the 12th of another month does not; a missing stored
				// value also starts it.
				Calendar c = Calendar.getInstance();
				day = c.get(Calendar.DAY_OF_MONTH) + "";
				String dayValue = SharedPrefUtil.getSharedPrefData(
						MainActivity.this,
						DoctorPublic.DAY, null);
				if (dayValue == null || !day.equals(dayValue)) {
					// 获取定位客户端
					mLocClient = ((MapApplication) getApplication()).mLocationClient;
					// The options are applied before start so the first location request uses
					// them.
					setLocationOption();
					// 启动客户端
					mLocClient.start();
					option.setScanSpan(Integer.MAX_VALUE);
				}
			}

		}).start();
	}

	/**
	 * Requires mLocClient to be assigned; sets the coordinate type and asks for full address
	 * results on the shared option.
	 */
	private void setLocationOption() {
		option.setCoorType("bd09ll");
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms(5s)
		mLocClient.setLocOption(option);
	}

	public void registerListener() {		
		linMeetting.setOnClickListener(listener);
		linCollect.setOnClickListener(listener);
		linBusinessCard.setOnClickListener(listener);
		linUser.setOnClickListener(listener);
		btnSet.setOnClickListener(listener);
	}

	/**
	 * Selectors for switchActivity.
	 */
	private static final int MEETING_ACTIVITY2 = 0;
	private static final int COLLECT_ACTIVITY = 1;
	private static final int BUSINESS_CARD_ACTIVITY = 2; 
	private static final int USER_TAB_ACTIVITY = 3;
	private static final int SETTING_ACTIVITY = 4;

	/**
	 * Each tab branch puts only the clicked icon in its focus image, shows the header again and
	 * then switches screens.
	 */
	private  View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imageView1:
				linCollect.setImageResource(R.drawable.nav_collect_normal);
				linBusinessCard
						.setImageResource(R.drawable.nav_card_normal);
				linUser.setImageResource(R.drawable.nav_center_normal);

				linMeetting.setImageResource(R.drawable.nav_meeting_focus);
				header.setVisibility(View.VISIBLE);
				switchActivity(MEETING_ACTIVITY2);
				break;
			case R.id.imageView2:
				linUser.setImageResource(R.drawable.nav_center_normal);
				linMeetting.setImageResource(R.drawable.nav_meeting_normal);
				linBusinessCard
						.setImageResource(R.drawable.nav_card_normal);

				linCollect.setImageResource(R.drawable.nav_collect_focus);
				header.setVisibility(View.VISIBLE);
				switchActivity(COLLECT_ACTIVITY);
				break;
			case R.id.imageView3:
				linUser.setImageResource(R.drawable.nav_center_normal);
				linMeetting.setImageResource(R.drawable.nav_meeting_normal);
				linCollect.setImageResource(R.drawable.nav_collect_normal);

				linBusinessCard
						.setImageResource(R.drawable.nav_card_focus);
				header.setVisibility(View.VISIBLE);
				switchActivity(BUSINESS_CARD_ACTIVITY);
				break;
			case R.id.imageView4:
				linCollect.setImageResource(R.drawable.nav_collect_normal);
				linBusinessCard
						.setImageResource(R.drawable.nav_card_normal);
				
				linMeetting.setImageResource(R.drawable.nav_meeting_normal);
				linUser.setImageResource(R.drawable.nav_center_focus);
				header.setVisibility(View.VISIBLE);
				switchActivity(USER_TAB_ACTIVITY);
				break;
			case R.id.btnSet:
            	// setFlag 0 means the tab content is showing and 1 means settings is showing.
            	// Opening clears the settings container and embeds SettingActivity under the id
            	// "SettingActivity". Closing only hides that container and shows the content
            	// again.
            	if(setFlag == 0){
            		setFlag = 1;
					btnSet.setBackgroundResource(R.drawable.setting_top);
					linear.setVisibility(View.GONE);
					linear_setting.setVisibility(View.VISIBLE);
					linear_setting.removeAllViews();
					intent = new Intent(MainActivity.this, SettingActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window w = getLocalActivityManager().startActivity("SettingActivity", intent);
					linear_setting.addView(w.getDecorView(),
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
            	}else if(setFlag == 1){
            		setFlag = 0;
					btnSet.setBackgroundResource(R.drawable.setting_button);
					MainActivity.this.getApplicationContext();
					MainActivity.this.getBaseContext();
					linear.setVisibility(View.VISIBLE);
					linear_setting.setVisibility(View.GONE);
					
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Reset to 0 by switchActivity, so a tab change always leaves settings closed.
	 */
	private int setFlag = 0;

	private void switchActivity(int what) {
		// Clears the content and restores the settings button and container first. A tab that ends
		// up opening the login dialog, or shows the network toast, therefore leaves the content
		// area empty.
		linear.removeAllViews();
		btnSet.setBackgroundResource(R.drawable.setting_button);
		setFlag = 0;
		linear.setVisibility(View.VISIBLE);
		linear_setting.setVisibility(View.GONE);
		switch (what) {
		case MEETING_ACTIVITY2:
			intent = new Intent(MainActivity.this, MeetingActivity2.class);
			startActivity("MeetingActivity2");
			break;
		case COLLECT_ACTIVITY:
			// A blank session key means the user is not logged in; the login dialog opens only
			// when a network is found, with the collect request code.
			if (StringKit.isBlank(SharedPrefUtil.getSessionKey(MainActivity.this))) {
				// 判断网络状况--->不给力<---
				if (NetworkCheck.check(MainActivity.this) != null) {
					intent = new Intent(MainActivity.this,
							LoginAndRegisterDialogActivity.class);
					startActivityForResult(intent, LOGNIN_REGISTER_COLLECT);
				} else {
					Toast.makeText(MainActivity.this, "网络不给力！", 1500).show();
				}
			} else {
				toCollect();
			}
			break;
		case BUSINESS_CARD_ACTIVITY:
			if (StringKit.isBlank(SharedPrefUtil.getSessionKey(MainActivity.this))) {
				// 判断网络状况--->不给力<---
				if (NetworkCheck.check(MainActivity.this) != null) {
					intent = new Intent(MainActivity.this,
							LoginAndRegisterDialogActivity.class);
					startActivityForResult(intent, LOGNIN_REGISTER_BUSINESSCARD);
				} else {
					Toast.makeText(MainActivity.this, "网络不给力！", 1500).show();
				}
			} else {
				toBusinessCard();
			}
			break;
		case USER_TAB_ACTIVITY:
			if (StringKit.isBlank(SharedPrefUtil.getSessionKey(MainActivity.this))) {
				// 判断网络状况--->不给力<---
				if (NetworkCheck.check(MainActivity.this) != null) {
					intent = new Intent(MainActivity.this,
							LoginAndRegisterDialogActivity.class);
					startActivityForResult(intent, LOGNIN_REGISTER_USERTAB);
				} else {
					Toast.makeText(MainActivity.this, "网络不给力！", 1500).show();
				}
			} else {
				toUserTab();
			}
			break;
		case SETTING_ACTIVITY:
			intent = new Intent(MainActivity.this, SettingActivity.class);
			startActivity("SettingActivity");			
			break;
			
		default:
			break;
		}
	}
	
	private void toCollect() {
		intent = new Intent(MainActivity.this, CollectActivity.class);
		startActivity("CollectActivity");
	}
	
	private void toBusinessCard() {
		// Only the business-card screen hides the header; the tab listener shows it again on the
		// next tab click.
		header.setVisibility(View.GONE);
		intent = new Intent(MainActivity.this,
				ExpertListActivity.class);
		// Extras telling the shared expert list screen to show the friend list and no button.
		intent.putExtra("intent_code", "businesscard");
		intent.putExtra("intent_url", "/api/my/friend/list");
		intent.putExtra("is_btn", false);
		startActivity("ExpertListActivity");
	}
	
	private void toUserTab() {
		intent = new Intent(MainActivity.this, UserTabActivity.class);
		startActivity("UserTabActivity");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success is judged by whether a session key is now stored, not by resultCode; with a key,
		// an unrecognised request code does nothing.
		if(StringKit.isNotBlank(SharedPrefUtil.getSessionKey(MainActivity.this))){
			if(requestCode == LOGNIN_REGISTER_BUSINESSCARD){
				toBusinessCard();
			} else if (requestCode == LOGNIN_REGISTER_USERTAB) {
				toUserTab();
			} else if (requestCode == LOGNIN_REGISTER_COLLECT) {
				toCollect();
			}
		} else {
			// Without a session key the app returns to the meeting tab and restores its icons.
			linCollect.setImageResource(R.drawable.nav_collect_normal);
			linBusinessCard
					.setImageResource(R.drawable.nav_card_normal);
			linUser.setImageResource(R.drawable.nav_center_normal);
			linMeetting.setImageResource(R.drawable.nav_meeting_focus);
			switchActivity(MEETING_ACTIVITY2);
		}
	}
	
	/**
	 * Callers must set the intent field first; the title is both the embedded activity id and the
	 * flag selector. E.g. "CollectActivity" gets CLEAR_TOP, "UserTabActivity" gets SINGLE_TOP, and
	 * "MeetingActivity2" gets CLEAR_TOP only when the release string contains "4.0".
	 */
	private void startActivity(String title) {
		linear.removeAllViews();
		// MeetingActivity2和UserTabActivity复用已有实例，4.0系统下的MeetingActivity2除外
		if (!title.equals("MeetingActivity2")
				&& !title.equals("UserTabActivity")) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (Build.VERSION.RELEASE.contains("4.0")
				&& title.equals("MeetingActivity2")) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// The started or reused activity's window is added so that it fills the content container.
		Window w = getLocalActivityManager().startActivity(title, intent);
		linear.addView(w.getDecorView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Time of the last back press that showed the exit toast; 0 means there is no pending press.
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// E.g. with a first press at time t, a second press before t+2000 exits; a press at
			// t+2500 shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// The app-close hook runs first, then exitTime is reset, then the group is
				// finished.
				AnylysisUtil.closeApp(this);
				exitTime = 0;
				finish();
			}

			return true;

		}
		return super.onKeyDown(keyCode, event);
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
	
}
