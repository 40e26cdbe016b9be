/*
 * Shows a two-level expandable list of meeting categories read from the cached category JSON. The
 * cache is parsed on a background thread, which then signals the handler so the adapter is built
 * and set on the main thread. Both the back button and the back key return BACK_CODE, which makes
 * MeetingActivity2 re-read its selected categories and rebuild its tabs. A static reference to the
 * running instance lets the caller finish this screen.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorvito.conference.adapter.MeetingCategoryAdapter;
import com.lorvito.conference.info.MeetingCategoryInfo;
import com.lorvito.conference.json.MeetingCategoryJson;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.NetworkCheck;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MeetingCategoryActivity extends ExpandableListActivity {
	private Button btnback;
	private LinearLayout loadmore;
	/**
	 * Set in onCreate and used by MeetingActivity2 to finish this screen once the result arrives.
	 */
	static public Activity instance;
	/* 存放数据 */
	private List<MeetingCategoryInfo> oneMeetingCategoryList = new ArrayList<MeetingCategoryInfo>();
	private List<List<MeetingCategoryInfo>> twoMeetingCategoryList = new ArrayList<List<MeetingCategoryInfo>>();
	private MeetingCategoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meetingcategory_activity);
		instance = MeetingCategoryActivity.this;
		btnback = (Button) findViewById(R.id.btnback);
		loadmore = (LinearLayout) findViewById(R.id.loadmore);
		// Parsing runs off the main thread; the results are only read after the handler receives
		// message 1.
		new Thread(new Runnable() {public void run() {getCacheData();}}).start();
		btnback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The BACK_CODE result is what triggers the tab rebuild in the calling screen.
				setResult(MeetingActivity2.BACK_CODE);
				finish();
				overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs); 
			}
		});
	}
	
	/**
	 * 从配置文件中获取数据
	 */
	private void getCacheData() {
		// 缓存类别
		String cacheCategory = ConfigCache.getConfigCache("concategory.txt");
		oneMeetingCategoryList = MeetingCategoryJson.getOneCategory(cacheCategory, "oneList");
		twoMeetingCategoryList = MeetingCategoryJson.getSubCategory(cacheCategory, "twoList");
		// Signals that both lists have been assigned; the handler then builds the adapter from
		// them.
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread where views
	 * can be changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadmore.setVisibility(View.GONE);
				//加载网络不通的情况
				if (NetworkCheck.check(MeetingCategoryActivity.this) == null
						&& oneMeetingCategoryList.size() == 0) {
					View v = LayoutInflater.from(MeetingCategoryActivity.this).inflate(R.layout.networknone, null);
					getExpandableListView().addFooterView(v);
				}
				adapter = new MeetingCategoryAdapter(
						MeetingCategoryActivity.this, oneMeetingCategoryList,twoMeetingCategoryList);
				setListAdapter(adapter);
				registerForContextMenu(getExpandableListView());
				break;
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// Only the back key's down event is handled and consumed; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(MeetingActivity2.BACK_CODE);
			finish();
			overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs); 
			flag=true;
		}else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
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
