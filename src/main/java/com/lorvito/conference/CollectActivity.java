/*
 * Shows the user's collected meetings as a paged list, backed by a per-session cache file. On
 * create, a worker thread loads the first page from the server when online, or from the cache when
 * offline. Each fetch posts its parsed list to the handler, and only the handler changes
 * meetingList and the adapter. A scroll to the bottom loads the next page, starting at the current
 * list size. Two footer views, "more" and "no network", replace each other. Case 7 ends paging.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvito.conference.adapter.CollectMeetingOptionAdapter;
import com.lorvito.conference.info.CollectMeetingInfo;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.JsonUtil;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 会前预约收藏界面
 * 
 */
public class CollectActivity extends Activity {
	/**
	 * Offset of the next page. getScrollValues sets it to meetingList.size() just before each
	 * request.
	 */
	private int start = 0;
	private int limit = 20;
	/**
	 * Guards against starting a second page request while one is running. Case 5 and a failed page
	 * request clear it.
	 */
	private int loadmoreFlag = 0;//是否正在加载更多标志 1:是 0:否
	private String clientId;
	private String sessionKey;
	private String cacheFileName;
	private ListView listview;
	private View moreView;
	private View noNetView;
	/**
	 * Total number of collected meetings. It is taken from getTotal() of the first item in the
	 * latest page and compared with meetingList.size() to decide whether more pages exist.
	 */
	private int totalNum;
	private LinearLayout loadmore;
	private CollectMeetingOptionAdapter adapter;
	private Intent intent;
	private List<CollectMeetingInfo> meetingList = new ArrayList<CollectMeetingInfo>();

	/**
	 * Track which footer is attached, so add and remove stay idempotent and each footer is added
	 * at most once.
	 */
	private Boolean isHaveMoreView = false;
	private Boolean isHaveNoNetView = false;
	/**
	 * Set to 1 once a server fetch starts. Case 1 then does not start a second one after showing
	 * cached data.
	 */
	private int serverFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_options_activity);
		clientId = SharedPrefUtil.getClientId(this);
		getView();
		sessionKey = SharedPrefUtil.getSessionKey(this);
		// The cache file is keyed by session key, so different accounts read different cached
		// lists.
		cacheFileName = sessionKey + "meetingcollect.txt";
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (NetworkCheck.check(CollectActivity.this) != null) {
					getServerValues();
				} else {
					getCacheData();
				}
			}
		}).start();
	}

	/**
	 * 加载缓存数据
	 */
	private void getCacheData() {
		// Used when offline. An empty cache or empty list falls through to getServerValues, which
		// posts case 3 if still offline.
		String temp = ConfigCache.getConfigCache(cacheFileName);
		if (StringKit.isNotBlank(temp)) {
			List<CollectMeetingInfo> list = JsonUtil.getJson(CollectMeetingInfo.class, temp, true,
					"noticeList");
			if (list != null && list.size() > 0) {
				// the list behind the adapter changes on the UI thread only (case 1)
				handler.obtainMessage(1, list).sendToTarget();
			} else {
				getServerValues();
			}
		} else {
			getServerValues();
		}
	}

	/**
	 * 加载服务器数据
	 */
	private void getServerValues() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (NetworkCheck.check(CollectActivity.this) != null) {
					serverFlag = 1;
					// The first page always starts at offset 0, with limit items.
					String url = "http://www.meeting-host.example/api/my/con/list?"
							+ DoctorPublic.URLSTR
							+ clientId
							+ "&account_id="
							+ sessionKey
							+ "&start=" + 0 
                            + "&limit="
							+ limit; // limit=20
					try {
						Thread.sleep(2000);
						String temp = ServerClient.excuteHttpUrl("get", url,
								null, null, null);
						List<CollectMeetingInfo> meetingListTemp = null;
						if (StringKit.isNotBlank(temp)) {
							meetingListTemp = JsonUtil
									.getJson(CollectMeetingInfo.class, temp,
											true, "noticeList");
							if(meetingListTemp!= null && meetingListTemp.size()>0){
								// A non-numeric total throws here, is caught below and shows the
								// failure footer through case 3.
								totalNum=Integer.parseInt(meetingListTemp.get(0).getTotal());
							}
						}
						// Only a non-blank response overwrites the cache, so a blank reply keeps
						// the last good copy.
						if (StringKit.isNotBlank(temp)) {
							ConfigCache.setConfigCache(temp, cacheFileName);
						}
						// the list behind the adapter changes on the UI thread only (case 2)
						handler.obtainMessage(2, meetingListTemp).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	private void getView() {
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new meetingListener());
		moreView = getLayoutInflater().inflate(R.layout.load, null); // 查看更多
		loadmore = (LinearLayout) findViewById(R.id.lineargetvalue);
		noNetView = LayoutInflater.from(this).inflate(R.layout.networknone,
				null);
		noNetView.setOnClickListener(noNetClickListener);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes footer rows, so the last visible position is the footer once
				// one is attached.
				if ((listview.getLastVisiblePosition() == listview.getCount() - 1)
						&& (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
					if (NetworkCheck.check(CollectActivity.this) != null) {
						// Example: with totalNum 45 and 20 loaded, the next request asks for
						// start=20. When they are equal, case 7 drops the footer instead.
						if (totalNum > meetingList.size()) {
							if(loadmoreFlag ==0){
								loadmoreFlag = 1;
								getScrollValues();
							}
						} else {
							handler.sendEmptyMessage(7);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 滚动取当前会场的值
	 */
	private void getScrollValues() {
		if (NetworkCheck.check(CollectActivity.this) != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Example: after two full pages this is 40, so the request continues where
						// the list ends.
						start = meetingList.size();
                       Log.d("pag", "开始取值的下标------" + start);
						String url = "http://www.meeting-host.example/api/my/con/list?"
								+ DoctorPublic.URLSTR
								+ clientId
								+ "&account_id="
								+ sessionKey
								+ "&start=" + start 
                                + "&limit="
								+ limit; // limit=20
						String temp = ServerClient.excuteHttpUrl("get", url,
								null, null, null);
						if (StringKit.isNotBlank(temp)) {
							List<CollectMeetingInfo> meetingtemp = JsonUtil
									.getJson(CollectMeetingInfo.class, temp,
											true, "noticeList");
							if (meetingtemp != null && meetingtemp.size() > 0) {
								// Refreshes the total in case the server count changed between
								// pages.
								totalNum=Integer.parseInt(meetingtemp.get(0).getTotal());
								// the list behind the adapter changes on the UI thread only (case 5)
								handler.obtainMessage(5, meetingtemp).sendToTarget();
							} else{
	                            handler.sendEmptyMessage(7);
							}
						}else{
                          	handler.sendEmptyMessage(7);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Cleared only on failure here. An empty page goes to case 7, which ends
						// paging without clearing the flag.
						loadmoreFlag = 0;
						handler.sendEmptyMessage(3);
					}
				}
			}).start();

		} else {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Tapping the no-network footer retries the next page through case 6 once a connection is
	 * back.
	 */
	private View.OnClickListener noNetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (NetworkCheck.check(CollectActivity.this) == null) {
				Toast.makeText(CollectActivity.this, R.string.c_nonet,
						1500).show();
			} else {
				handler.sendEmptyMessage(6);
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Cached data replaces the list. If a connection exists and no server fetch has
			// started, a fresh fetch follows. Its case 2 then rebuilds the adapter.
			case 1: // 数据本地获取
				meetingList.clear();
				meetingList.addAll((List<CollectMeetingInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				if (NetworkCheck.check(CollectActivity.this) == null) {
					addNoNetView();
				} 
				if(meetingList.size()>0){
					totalNum=Integer.parseInt(meetingList.get(0).getTotal());
				}
				adapter = new CollectMeetingOptionAdapter(CollectActivity.this, meetingList);
				listview.setAdapter(adapter);
				if (NetworkCheck.check(CollectActivity.this) != null && serverFlag == 0) {
					getServerValues();
				} 
				break;
			// Server first page. The list is replaced only when a list arrived, and a new adapter
			// is set each time.
			case 2: // 数据重服务器获取
				if (msg.obj != null) {
					meetingList.clear();
					meetingList.addAll((List<CollectMeetingInfo>) msg.obj);
				}
                loadmore.setVisibility(View.GONE);
				// Example: total 45 with 20 shown adds the "more" footer; total 12 with 12 shown
				// adds none.
				if (totalNum > meetingList.size()) {
					addMoreView();
				} 
				adapter = new CollectMeetingOptionAdapter(CollectActivity.this, meetingList);
				listview.setAdapter(adapter);
				break;
			case 3: // 无网络或加载失败
				loadmore.setVisibility(View.GONE);
				addNoNetView();
				// An adapter is created only if none exists, so any list already shown stays
				// visible under the failure footer.
				if(adapter == null){
					adapter = new CollectMeetingOptionAdapter(CollectActivity.this, meetingList);
					listview.setAdapter(adapter);
				}
				break;
			// Appends the page to the same list the adapter holds, so notifyDataSetChanged is
			// enough. Paging ends when the size reaches totalNum; otherwise the flag is cleared
			// for the next scroll.
			case 5: // 滚动取到的值
				meetingList.addAll((List<CollectMeetingInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				if (adapter != null) {
					removeNoNetView();
					adapter.notifyDataSetChanged();
					if(meetingList.size() == totalNum){
						removeMoreView();
					}else{
						loadmoreFlag = 0;
						addMoreView();
					}
				}
				break;
			// Retry path. It shows the "more" footer, sets the guard, and requests the page after
			// the current list.
			case 6:// 已无网络再取值
				addMoreView();
				loadmoreFlag = 1;
				getScrollValues();
				break;
			case 7://取到滚动到最后，不再显示“查看更多”
				removeNoNetView();
				removeMoreView();
				break;
			}
		}
	};
	
	/**
	 * Positions past the last list index belong to footer rows and are ignored. The chosen
	 * meeting's id, name and date go to ConferenceActivity.
	 */
	private class meetingListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(position<=meetingList.size()-1){ 
				String conId = meetingList.get(position).getId();
				String ConName = meetingList.get(position).getName();
				String dateStr = meetingList.get(position).getDate_str();				
				intent = new Intent(CollectActivity.this, ConferenceActivity.class);
				intent.putExtra("con_id", conId);
				intent.putExtra("conName", ConName);
				intent.putExtra("date_str", dateStr); 
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Attaching one footer always detaches the other first, so at most one footer is shown.
	 */
	private void addMoreView() {
		removeNoNetView();
		if (isHaveMoreView == false) {
			isHaveMoreView = true;
			listview.addFooterView(moreView);
		}
	}

	private void removeNoNetView() {
		if (isHaveNoNetView) {
			isHaveNoNetView = false;
			listview.removeFooterView(noNetView);
		}
	}

	private void addNoNetView() {
		removeMoreView();
		if (isHaveNoNetView == false) {
			isHaveNoNetView = true;
			listview.addFooterView(noNetView);
		}
	}

	private void removeMoreView() {
		if (isHaveMoreView) {
			isHaveMoreView = false;
			listview.removeFooterView(moreView);
		}
	}

	/**
	 * 监听返回回退
	 */
	private long exitTime = 0;
	/**
	 * Double back press. A second press within 2000 ms of the first closes the app. Example:
	 * presses at t and t+1500 exit, but a press at t+2500 only shows the hint again and restarts
	 * the window.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else { 
				AnylysisUtil.closeApp(this);
				exitTime = 0;
              	finish(); 
			} 
			return true; 
		} 
		return super.onKeyDown(keyCode, event); 
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 友盟
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟
	}
}
