/*
 * Shows one scrollable list of people, chosen by the "intent_code" extra: experts, business-card
 * friends or friend requests, or conference contacts. onCreate reads the extras, getView sets up
 * the title, buttons, footers and the JSON list key, and then a background thread loads either the
 * file cache or the server's first page. Worker threads never touch expertList or the adapter;
 * they post lists to the handler, which replaces or appends rows on the UI thread. Paging state is
 * shared through start, totalNum, loadmoreFlag and serverFlag. The "load more" and "no network"
 * footers are never attached together.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.adapter.ExpertAdapter;
import com.lorvito.conference.info.ExpertInfo;
import com.lorvito.conference.json.ExpertJson;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ExpertListActivity extends Activity {
	private Button btnback, btnask;
	private ListView listview;
	private ExpertAdapter adapter;
	private LinearLayout loadmore;
	private TextView textTitle;
	/**
	 * start is recomputed from expertList.size() before each next-page request; limit is the page
	 * size for both the first and the later pages.
	 */
	private int start = 0, limit = 20;
	/**
	 * Guards paging. It is 1 while a next-page request runs, so repeated idle scroll events at the
	 * bottom start only one request. Case 5 of the handler, or a failed request, sets it back to 0.
	 */
	private int loadmoreFlag = 0;
	/**
	 * Total row count reported by the server, taken from the first row's getTotal(). It is
	 * compared with expertList.size() to decide whether more pages remain.
	 */
	private int totalNum;
	/**
	 * cacheFileName is built in onCreate; listName is the JSON key that ExpertJson parses, set in
	 * getView.
	 */
	private String clientId, conId, intentCode,intentUrl, cacheFileName,listName;
	private List<ExpertInfo> expertList = new ArrayList<ExpertInfo>();
	private String sessionKey = "";
	private Intent intent;
	private Boolean isBtn;
	/**
	 * status is read from the extras only for "businesscard" (default 2), otherwise it stays 0.
	 * serverFlag becomes 1 once a server load starts, so case 1 does not start a second one.
	 */
	private int status, serverFlag;
	private View moreView,noNetView;
	/**
	 * These flags record whether each footer is attached, so that each add and each remove happens
	 * only once.
	 */
	private Boolean isHaveMoreView=false;
	private Boolean isHaveNoNetView=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.expert_activity);
		// 获取clientId
		clientId = SharedPrefUtil.getClientId(this);
		// 获取sessionKey
		sessionKey = SharedPrefUtil.getSessionKey(this);

		intent = getIntent();
		// Blank extras become empty strings, so the isNotBlank checks and the URL building below
		// see "" rather than a missing value.
		conId = StringKit.isBlank(intent.getStringExtra("con_id")) ? "" : intent.getStringExtra("con_id");
		intentCode = StringKit.isBlank(intent.getStringExtra("intent_code")) ? "": intent.getStringExtra("intent_code");
		intentUrl = StringKit.isBlank(intent.getStringExtra("intent_url")) ? "": intent.getStringExtra("intent_url");
		isBtn = intent.getBooleanExtra("is_btn", false);

		// status must be set before getView, because getView chooses the title and buttons from
		// it.
		if ("businesscard".equalsIgnoreCase(intentCode)) {
			status = intent.getIntExtra("status", 2);
		}
		getView();

		// For example, intentCode "expert" and conId "12" give "expert12.txt". When conId and
		// sessionKey are both blank, cacheFileName stays null.
		if (StringKit.isNotBlank(conId)) {
			cacheFileName = intentCode + conId +".txt";
		} else {
			if(StringKit.isNotBlank(sessionKey)){
				cacheFileName = intentCode + sessionKey +".txt";
			}
		}

		// The load runs off the UI thread. Online business cards skip the cache and go straight to
		// the server; every other case shows cached rows first.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if ("businesscard".equalsIgnoreCase(intentCode)) {
					if (NetworkCheck.check(ExpertListActivity.this) != null) {
						getServerValues();
					} else {
						getCacheData();
					}
				} else {
					getCacheData();
				}
			}
		}).start();
	}

	/**
	 * Posts the cached rows as case 1 when the parse yields at least one row; otherwise it falls
	 * back to a server load.
	 */
	private void getCacheData() {
		String json = ConfigCache.getConfigCache(cacheFileName);
		List<ExpertInfo> list = ExpertJson.getJson(json,listName);
		if (list != null && list.size() > 0) {
			// the list behind the adapter changes on the UI thread only (case 1)
			handler.obtainMessage(1, list).sendToTarget();
		} else {
			getServerValues();
		}
	}

	/**
	 * Always loads the first page (start=0). The parsed rows go to case 2, and an exception or
	 * having no network goes to case 3.
	 */
	private void getServerValues() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (NetworkCheck.check(ExpertListActivity.this) != null) {
					// Set before the request, so a case 1 message that arrives meanwhile does not
					// start another load.
					serverFlag=1;
					String path = "http://www.api-host.example"
							+ intentUrl + "?"
							+ DoctorPublic.URLSTR + clientId + (StringKit.isNotBlank(conId)?"&con_id=" + conId:"")
							+(StringKit.isNotBlank(sessionKey)?"&account_id=" + sessionKey: "")
							+ "&status=" + status + "&start=0&limit=" + limit;
					try {
						String resultJsonData = ServerClient.excuteHttpUrl(
								"get", path, null, null, null);
						List<ExpertInfo> list = ExpertJson.getJson(resultJsonData,listName);
						if (list != null && list.size() != 0) {
							totalNum = Integer.parseInt(list.get(0)
									.getTotal());
						}
						// The raw response is stored under cacheFileName, so the next getCacheData
						// call can show it before the network answers.
						ConfigCache.setConfigCache(resultJsonData,cacheFileName);
						// the list behind the adapter changes on the UI thread only (case 2)
						handler.obtainMessage(2, list).sendToTarget();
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

	/**
	 * Created while the activity is constructed on the main thread, so every case runs there and
	 * may touch views and expertList.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				expertList.clear();
				expertList.addAll((List<ExpertInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				// Cached rows shown while offline get the no-network footer, which the user can
				// tap to retry.
				if(NetworkCheck.check(ExpertListActivity.this) == null){
					addNoNetView();
				}
				if(expertList.size()>0){
					totalNum=Integer.parseInt(expertList.get(0).getTotal());
				}
				adapter = new ExpertAdapter(ExpertListActivity.this, expertList,
						isBtn, conId,sessionKey);
				listview.setAdapter(adapter);
				// After showing the cache, this refreshes from the server once, but only if online
				// and no server load has started yet.
				if(NetworkCheck.check(ExpertListActivity.this) != null && serverFlag==0){
					getServerValues();
				}
				break;
			case 2:
				expertList.clear();
				expertList.addAll((List<ExpertInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				// For example, totalNum 45 with 20 rows shown attaches the load-more footer.
				if (totalNum > expertList.size()) {
					addMoreView();
				}
				adapter = new ExpertAdapter(ExpertListActivity.this, expertList,
						isBtn, conId,sessionKey);
				listview.setAdapter(adapter);
				break;
			// Offline or after a failed load, this shows the no-network footer, and sets an adapter
			// over the current rows only if none is set yet.
			case 3:
				loadmore.setVisibility(View.GONE);
				addNoNetView();
				if (adapter == null) {
					adapter = new ExpertAdapter(ExpertListActivity.this,expertList, isBtn, conId,sessionKey);
					listview.setAdapter(adapter);
				}
				break;
			// Appends a next page. When the row count reaches totalNum the footer goes away and
			// loadmoreFlag stays 1, which blocks further requests; otherwise the flag is reset and
			// the footer is kept.
			case 5:
				expertList.addAll((List<ExpertInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				if (adapter != null) {
					removeNoNetView();
					adapter.notifyDataSetChanged();
					if (expertList.size() == totalNum) {
						removeMoreView();
					} else {
						loadmoreFlag = 0;
						addMoreView();
					}
				}
				break;
			// Sent by a tap on the no-network footer while online. It shows the load-more footer,
			// marks a request as running and fetches the next page.
			case 6:
				addMoreView();
				loadmoreFlag = 1;
				getScrollValues();
				break;
			// Sent when nothing more is loaded or the response is empty, and it removes both
			// footers.
			case 7:
				removeNoNetView();
				removeMoreView();
			default:break;
			}
		}
	};
	
	/**
	 * Offline, a tap only shows a toast; online, it retries paging through case 6.
	 */
	private OnClickListener noNetClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(NetworkCheck.check(ExpertListActivity.this) == null){
				Toast.makeText(ExpertListActivity.this, R.string.c_nonet, 1500).show();
			}else{
				handler.sendEmptyMessage(6);
			}
		}
	};

	/**
	 * Any intentCode other than the three handled here leaves listName null and the title
	 * unchanged.
	 */
	private void getView() {
		listview = (ListView) findViewById(R.id.listExpert);
		listview.setOnItemClickListener(new expertListener());
		// 底部加载以后滚动条的view
		moreView = getLayoutInflater().inflate(R.layout.load, null);
		// 获取页面按钮对象
		btnback = (Button) findViewById(R.id.btnback);
		loadmore = (LinearLayout) findViewById(R.id.lineargetvalue);
		textTitle = (TextView) findViewById(R.id.textTitle);
		btnask = (Button) findViewById(R.id.ask);
		if ("businesscard".equalsIgnoreCase(intentCode)) {
			listName="friendList";
			// status 2 is the card-folder root screen: it has no back button, and the ask button
			// opens friend requests.
			if (status == 2) {
				btnback.setVisibility(View.GONE);
				textTitle.setText("名片夹");
				btnask.setVisibility(View.VISIBLE);
			} else {
				btnback.setVisibility(View.VISIBLE);
				btnask.setVisibility(View.GONE);
				textTitle.setText("好友请求");
			}
		} else if ("expert".equalsIgnoreCase(intentCode)) {
			textTitle.setText("专家列表");
			listName="expertList";
			btnback.setVisibility(View.VISIBLE);
		} else if ("address".equalsIgnoreCase(intentCode)) {
			textTitle.setText("通讯录");
			listName="conUserList";
			btnback.setVisibility(View.VISIBLE);
		}

		btnback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs);
			}
		});
		
		btnask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens another instance of this activity, set up as the friend-request list
				// (status 1).
				intent = new Intent(ExpertListActivity.this, ExpertListActivity.class);
				intent.putExtra("intent_code", "businesscard");
				intent.putExtra("intent_url", "/api/my/friend/list");
				intent.putExtra("is_btn", true);
				intent.putExtra("status", 1);
				startActivity(intent);
			}
		});
		
		listview.setOnScrollListener(new OnScrollListener() {

					// 滑到底部后自动加载，判断listview已经停止滚动并且最后可视的条目等于adapter的条目
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// getCount includes attached footers, so this fires when the last row or
						// footer is visible and scrolling has stopped.
						if (listview.getLastVisiblePosition() == listview
								.getCount() - 1 && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
							// 当不滚动时
							if (NetworkCheck.check(ExpertListActivity.this) != null) {
								if (totalNum > expertList.size()) {
									if (loadmoreFlag == 0) {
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
		noNetView = LayoutInflater.from(ExpertListActivity.this).inflate(R.layout.networknone, null);
		noNetView.setOnClickListener(noNetClickListener);
	}
	
	/**
	 * Fetches the page after the rows already shown. For example, with 20 rows the URL carries
	 * start=20&limit=20. Offline, it does nothing.
	 */
	private void getScrollValues() {
		if (NetworkCheck.check(this) != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 计算开始的下标
						start = expertList.size();
						Log.d("pag", "开始取值的下标------" + start);
						String path = "http://www.api-host.example"
								+ intentUrl + "?"
								+ DoctorPublic.URLSTR
								+ clientId
								+ (StringKit.isNotBlank(conId)?"&con_id="+ conId:"")
								+ (StringKit.isNotBlank(sessionKey)?"&account_id="+ sessionKey:"")
								+ "&status=" + status + "&start=" + start + "&limit=" + limit;
						String resultJson = ServerClient.excuteHttpUrl("get",			path, null, null, null);
						if (StringKit.isNotBlank(resultJson)) {
							List<ExpertInfo> list = ExpertJson.getJson(resultJson,listName);
							// A page with no rows is treated as the end of the list (case 7).
							if (list.size() != 0) {
								totalNum = Integer.parseInt(list.get(0).getTotal());
								// the list behind the adapter changes on the UI thread only (case 5)
								handler.obtainMessage(5, list).sendToTarget();
							} else {
								handler.sendEmptyMessage(7);
							}
						} else {
							handler.sendEmptyMessage(7);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// the next scroll or a tap on the no-network footer tries this page again
						loadmoreFlag = 0;
						handler.sendEmptyMessage(3);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Opens a detail page for the tapped row. The URL and the target screen depend on intentCode.
	 */
	private class expertListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int index,long yuanID) {
			// Footer rows sit after the data rows, so this check skips taps on the footers.
			if(index<=expertList.size()-1){
				if("expert".equalsIgnoreCase(intentCode)){
					String userId = expertList.get(index).getId();
					intent = new Intent(ExpertListActivity.this,ConDescActivity.class);
					intent.putExtra("url","http://www.api-host.example/mp/con/expert?user_id=" + userId);
					intent.putExtra("title", "专家简介");
					startActivity(intent);
				}else if("businesscard".equalsIgnoreCase(intentCode)){
					String friendId = expertList.get(index).getFriendAccount();
					intent = new Intent(ExpertListActivity.this,ConAccountActivity.class);
					intent.putExtra("url","http://www.api-host.example/mp/con/friend?con_id=" + conId + "&friend_id="+ friendId + "&account_id=" +sessionKey);
					intent.putExtra("title", "好友信息");
					startActivity(intent);
				}else{
					String friendId = expertList.get(index).getFriendAccount();
					intent = new Intent(ExpertListActivity.this,ConAccountActivity.class);
					intent.putExtra("url","http://www.api-host.example/mp/con/user?con_id=" + conId + "&friend_id="+ friendId + "&account_id=" +sessionKey);
					intent.putExtra("title", "通讯录");
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Each footer helper removes the other footer first, which keeps at most one of them attached.
	 */
	private void addMoreView(){
		removeNoNetView();
		if(!isHaveMoreView){
			isHaveMoreView=true;
			listview.addFooterView(moreView);
		}
	}
	private void removeNoNetView(){
		if(isHaveNoNetView){
			isHaveNoNetView=false;
			listview.removeFooterView(noNetView);
		}
	}
	private void addNoNetView(){
		removeMoreView();
		if(!isHaveNoNetView){
			isHaveNoNetView=true;
			listview.addFooterView(noNetView);
		}
	}
	private void removeMoreView(){
		if(isHaveMoreView){
			isHaveMoreView=false;
			listview.removeFooterView(moreView);
		}
	}
	
	/**
	 * Time of the last back press on the card-folder root screen; 0 means no press is pending.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = true;
		// Double-back to exit applies only on the card-folder root screen. The first press shows a
		// toast, records the time and is consumed; a second press within 2000 ms closes the app.
		if("businesscard".equalsIgnoreCase(intentCode) && status==2){
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((System.currentTimeMillis() - exitTime) > 2000) { //System.currentTimeMillis()无论何时调用，肯定大于2000
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					AnylysisUtil.closeApp(this);
					exitTime = 0;
					this.finish();
				}
			}else{
				isReturn=super.onKeyDown(keyCode, event);
			}
		}else{
			isReturn=super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}
	@Override
	protected void onResume() {
		super.onResume();
		//页面展示从其他界面过来，需要刷新页面
		MobclickAgent.onResume(this);
		// Rows may have changed on screens opened from here, so the existing adapter is refreshed
		// rather than reloaded.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			listview.invalidateViews();
			listview.requestFocusFromTouch();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume so the analytics library can measure the time spent
		// on this screen.
		MobclickAgent.onPause(this);
	}
}
