/*
 * Shows a paged list of meeting or notice items: saved JSON from a local cache file is shown
 * first, then the first page is fetched from the server, and more pages load as the user scrolls
 * to the end. Worker threads only read the cache or the network, then post numbered messages to
 * the handler, which changes meetingList, the adapter and the list footers on the UI thread.
 * totalNum, taken from the first item of each response, decides whether a load-more footer is
 * shown. serverFlag and loadmoreFlag keep the first-page fetch and the page fetches from being
 * repeated.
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

import com.lorvito.conference.adapter.MeetingOptionAdapter;
import com.lorvito.conference.info.MeetingInfo;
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

public class MeetingOptionActivity extends Activity {
	
	/**
	 * Stays 0 until a first-page fetch starts with the network available. Case 1 starts that fetch
	 * only while it is still 0.
	 */
	private int serverFlag;
	private String
			cacheFileName,
			clientId,
			intentUrl,
			intentCode,
			catId;
	private Intent
			intent;
	private MeetingOptionAdapter
			adapter;
	private ListView
			listview;
	/**
	 * start is reset to meetingList.size() before each page request, and limit is the page size.
	 * Example: with 20 rows loaded and totalNum 45, pages are requested at start 20 and 40, and
	 * paging ends once the list holds 45.
	 */
	private int
			start = 0,
			limit = 20,
			totalNum;
	private View
			moreView;
	private LinearLayout
			loadmore;
	/**
	 * 0 means no page request is running and 1 means one is.
	 */
	private int
			loadmoreFlag = 0;
	private List<MeetingInfo>
			meetingList = new ArrayList<MeetingInfo>();
	private String
			listName = "noticeList";
	/**
	 * Record whether each footer is attached, so the add and remove helpers attach or detach a
	 * footer at most once.
	 */
	private Boolean
			isHaveMoreView = false,
			isHaveNoNetView = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_options_activity);
		clientId = SharedPrefUtil.getClientId(this);
		getView();
		intent = getIntent();
		// Missing extras become empty strings, so "null" never ends up in the request URL or the
		// cache file name.
		intentUrl = intent.getStringExtra("intent_url") == null ? "" : intent.getStringExtra("intent_url");
		intentCode = intent.getStringExtra("intent_code") == null ? "" : intent.getStringExtra("intent_code");
		catId = intent.getStringExtra("cat_id") == null ? "" : intent.getStringExtra("cat_id");
		
		// Each code and category pair gets its own cache file. Example: code "a" with category "3"
		// gives "meetinga3.txt", and code "a" with no category gives "meetinga.txt".
		if(StringKit.isNotBlank(catId)){
			cacheFileName = "meeting" + intentCode + catId +".txt";
		}else{
			cacheFileName = "meeting" + intentCode +".txt";
		}
		
		// The cache file is read off the UI thread. Its result reaches the list only through the
		// handler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getCacheData();
			}
		}).start();
	}
	/**
	 * The cached text is parsed with the same list key as a server response. An empty cache or an
	 * empty parsed list goes straight to the network.
	 */
	private void getCacheData(){
		String temp_string = ConfigCache.getConfigCache(cacheFileName);
		if(StringKit.isNotBlank(temp_string)){
			List<MeetingInfo> list = JsonUtil.getJson(MeetingInfo.class, temp_string, true, listName);
			if(list != null && list.size() >0){
				// the list behind the adapter changes on the UI thread only (case 1)
				handler.obtainMessage(1, list).sendToTarget();
			}else{
				getServerValues();
			}
		}else{
			getServerValues();
		}
	}
	private void getServerValues(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A null result from NetworkCheck.check is handled as having no network, here and
				// everywhere else in the class.
				if(NetworkCheck.check(MeetingOptionActivity.this) != null){
					serverFlag = 1;
					// The first-page request always asks for start=0, whatever rows are already
					// shown.
					String url = "http://www.conference-host.example"+intentUrl+"?"+DoctorPublic.URLSTR+clientId+
							(StringKit.isNotBlank(catId) ? "&cat_id="+catId : "")+"&start=0&limit="+limit;
					try {
						// The request runs two seconds after the thread starts.
						Thread.sleep(2000);
						String temp = ServerClient.excuteHttpUrl("get", url, null, null, null);
						// Stays null when the response is blank. Case 2 then keeps the rows that
						// are already shown.
						List<MeetingInfo> temp_list = null;
						if(StringKit.isNotBlank(temp)){
							temp_list = JsonUtil.getJson(MeetingInfo.class, temp, true, listName);
							if(temp_list != null && temp_list.size() > 0){
								// The total count is read from the first item. A non-numeric value
								// throws here, is caught below, and message 3 is sent instead of 2.
								totalNum = Integer.parseInt(temp_list.get(0).getTotal());
							}
						}
						// The raw response is saved so the next launch can show it before the
						// network answers. A blank response keeps the saved one.
						if(StringKit.isNotBlank(temp)){
							ConfigCache.setConfigCache(temp, cacheFileName);
						}
						// the list behind the adapter changes on the UI thread only (case 2)
						handler.obtainMessage(2, temp_list).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
				}else{
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}
	
	/**
	 * Both footer views are inflated once here and then attached or detached as the state changes.
	 */
	private void getView(){
		 listview = (ListView) findViewById(R.id.listview);
		 listview.setOnItemClickListener(new meetingListener());
		 moreView = getLayoutInflater().inflate(R.layout.load, null);
		 // The in-layout loading view is hidden by cases 1, 2, 3 and 5 once any result arrives.
		 loadmore = (LinearLayout)findViewById(R.id.lineargetvalue);
		 
		 noNetView = LayoutInflater.from(MeetingOptionActivity.this).inflate(R.layout.networknone, null);
		 noNetView.setOnClickListener(noNetClickListener);
		 listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when the last row, including any footer, is visible and scrolling has
				// stopped. loadmoreFlag blocks a second request while one is in flight. Only
				// message 5 or a failed load clears it.
				if(listview.getLastVisiblePosition() == listview.getCount()- 1){
					if(scrollState == SCROLL_STATE_IDLE){
						if(NetworkCheck.check(MeetingOptionActivity.this)!= null){
							if(totalNum > meetingList.size()){
								if(loadmoreFlag == 0){
									loadmoreFlag = 1;
									getScrollValues();
								}
							}else{
								handler.sendEmptyMessage(7);
							}
						}else{
							handler.sendEmptyMessage(3);
						}
							
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	private View noNetView;
	/**
	 * Tapping the no-network footer with the network available sends message 6. That message loads
	 * the next page from the current list size, not the first page.
	 */
	private View.OnClickListener noNetClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(NetworkCheck.check(MeetingOptionActivity.this) != null){
				handler.sendEmptyMessage(6);
			}else{
				Toast.makeText(MeetingOptionActivity.this, R.string.c_nonet, 1500).show();
			}
		}
	};
	/**
	 * Page requests start at the current row count, so they follow whatever rows are already
	 * loaded. A blank or empty page sends message 7, which removes both footers.
	 */
	private void getScrollValues(){
		if(NetworkCheck.check(MeetingOptionActivity.this) != null){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						start = meetingList.size();
						Log.d("pag","开始取值的下标------"+start);
						String temp_url = "http://www.conference-host.example"+intentUrl+"?"+DoctorPublic.URLSTR+clientId+
								(StringKit.isNotBlank(catId) ? "&cat_id="+catId : "")+"&start="+start+"&limit="+limit;
						String temp = ServerClient.excuteHttpUrl("get", temp_url, null, null, null);
						if(StringKit.isNotBlank(temp)){
							List<MeetingInfo> temp_list = JsonUtil.getJson(MeetingInfo.class, temp, true, listName);
							if(temp_list != null && temp_list.size() > 0){
								totalNum = Integer.parseInt(temp_list.get(0).getTotal());
								// the list behind the adapter changes on the UI thread only (case 5)
								handler.obtainMessage(5, temp_list).sendToTarget();
							}else{
								handler.sendEmptyMessage(7);
							}
						}else{
							handler.sendEmptyMessage(7);
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadmoreFlag = 0;
						handler.sendEmptyMessage(3);
					}
				}
			}).start();
		}else{
			handler.sendEmptyMessage(3);
		}
	}
	private class meetingListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Footer rows sit past the end of meetingList, so clicks on them are ignored here.
			if(arg2 <= meetingList.size()-1){
				String id = meetingList.get(arg2).getId();
				String type = meetingList.get(arg2).getType();
				String date_str = meetingList.get(arg2).getDate_str();
				// Type "1" opens the conference screen with the item id and date. Any other type
				// opens a detail page built from the item id.
				if("1".equals(type)){
					intent = new Intent(MeetingOptionActivity.this,ConferenceActivity.class);
					intent.putExtra("con_id", id);
					intent.putExtra("date_str", date_str);
				}else{
					intent = new Intent(MeetingOptionActivity.this,ConDescActivity.class);
					intent.putExtra("url","http://www.conference-host.example/mp/con/notice?notice_id="+id);
				}
				startActivity(intent);
			}
		}
		
	}
	// 1: cache loaded, 2: first page loaded, 3: no network or a failed load, 5: next page loaded, 6: retry, 7: no more data
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Cached rows are shown, and totalNum comes from them. If the network is up and no
			// fetch has started yet, the first page is then requested.
			case 1:
				meetingList.clear();
				meetingList.addAll((List<MeetingInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				if(NetworkCheck.check(MeetingOptionActivity.this) == null){
					addNoNetView();
				}
				if(meetingList.size() > 0){
					totalNum = Integer.parseInt(meetingList.get(0).getTotal());
				}
				adapter = new MeetingOptionAdapter(MeetingOptionActivity.this,meetingList);
				listview.setAdapter(adapter);
				if(NetworkCheck.check(MeetingOptionActivity.this)!= null && serverFlag == 0){
					getServerValues();
				}
				break;
			// A null list keeps the current rows. The adapter is rebuilt each time, and the
			// load-more footer appears only when the server total exceeds the rows held.
			case 2:
				if(msg.obj != null){
					meetingList.clear();
					meetingList.addAll((List<MeetingInfo>) msg.obj);
				}
				loadmore.setVisibility(View.GONE);
				if(totalNum > meetingList.size()){
					addMoreView();
				}
				adapter = new MeetingOptionAdapter(MeetingOptionActivity.this, meetingList);
				listview.setAdapter(adapter);
				break;
			// An adapter is made even with no rows, so the no-network footer has a list to show
			// in.
			case 3:
				loadmore.setVisibility(View.GONE);
				addNoNetView();
				if(adapter == null){
					adapter = new MeetingOptionAdapter(MeetingOptionActivity.this,meetingList);
					listview.setAdapter(adapter);
				}
				break;
			// The new page is appended and the existing adapter is notified. Reaching totalNum
			// exactly removes the load-more footer, and otherwise the flag is cleared so the next
			// scroll can load again.
			case 5:
				meetingList.addAll((List<MeetingInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				if(adapter != null){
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
			// Sets the busy flag before the request, as the scroll listener does.
			case 6:
				addMoreView();
				loadmoreFlag = 1;
				getScrollValues();
				break;
			// Falls through into default, which does nothing more.
			case 7:
				removeNoNetView();
				removeMoreView();
			default:
				break;
			}
		}
	};
	/**
	 * The two footers never show together: adding either one first removes the other.
	 */
	private void addMoreView(){
		removeNoNetView();
		if(!isHaveMoreView){
			isHaveMoreView = true;
			listview.addFooterView(moreView);
		}
	}
	
	private void removeNoNetView() {
		if(isHaveNoNetView){
			isHaveNoNetView = false;
			listview.removeFooterView(noNetView);
		}
	}
	private void addNoNetView(){
		removeMoreView();
		if(!isHaveNoNetView){
			isHaveNoNetView = true;
			listview.addFooterView(noNetView);
		}
	}

	private void removeMoreView() {
		if(isHaveMoreView){
			isHaveMoreView = false;
			listview.removeFooterView(moreView);
		}
	}
	/**
	 * Time of the last back press that showed the toast. It is 0 after an exit.
	 */
	private long exitTime=0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	   {
	      boolean result=false;
	      switch(keyCode)
	      {
	      case KeyEvent.KEYCODE_BACK: if(event.getAction()==KeyEvent.ACTION_DOWN)
	      {
	          // A second back press within 2000 ms closes the app. Example: presses at t and
	          // t+1500 exit, while presses at t and t+2500 show the toast again and restart the
	          // window.
	          if((System.currentTimeMillis()-exitTime) > 2000)
	          {
	               Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
	                   exitTime = System.currentTimeMillis();
	          }
	          else 
	          {
	              AnylysisUtil.closeApp(this);
	              exitTime=0;
	              finish();
	          }

	                // A handled back press returns true, so the default back action does not also
	                // run.
	                result=true;
	       }
	       else
	       {
	                result=super.onKeyDown(keyCode, event);
	       }
	       break;
	       default:
	    	   result=super.onKeyDown(keyCode, event);
	       }
	         return result;
	 }
	
	/**
	 * The analytics agent's resume call pairs with its pause call in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Redraws the rows when returning from a detail screen, as long as a list was already
		// built.
		if(adapter != null){
			adapter.notifyDataSetChanged();
			listview.invalidateViews();
			listview.requestFocusFromTouch();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
