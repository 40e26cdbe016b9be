/*
 * Shows a paged list of recommended meetings under an auto-rotating ad banner. onCreate starts a
 * worker thread that loads cached ads and list data, and falls back to the server when the cache
 * is empty. Worker threads never touch views. They post codes to handler, and its cases update
 * meetingList, the adapter and the list footers on the UI thread. When the scroll view reaches the
 * bottom, the next page is fetched while totalNum exceeds the loaded count, and loadmoreFlag keeps
 * two page loads from overlapping. A separate thread moves the banner every five seconds until
 * onDestroy clears isSliding.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.adapter.MeetingOptionAdapter;
import com.lorvito.conference.info.MeetingInfo;
import com.lorvito.conference.info.MeetingRecommandImgInfo;
import com.lorvito.conference.info.Version;
import com.lorvito.conference.json.JsonVersion;
import com.lorvito.conference.layout.ConSlideImageLayout;
import com.lorvito.conference.layout.ScrollViewExtend;
import com.lorvito.conference.layout.ScrollViewExtend.OnScrollListener;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.JsonUtil;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.lorvito.conference.util.Update;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MeetingRecommandActivity extends Activity {
	
	private Intent intent;
	
	private String clientId;
	
	/**
	 * Offset of the next page request, taken from meetingList.size() just before each append
	 * fetch.
	 */
	private int start = 0;

	/**
	 * Page size used by both the first-page and the append requests.
	 */
	private int limit = 20;
	
	/**
	 * 是否已访问服务器标志（0--未访问服务器，1--已访问服务器）
	 */
	private int serverFlag;
	
	/**
	 * 是否正在加载数据
	 */
	private int loadmoreFlag = 0;
	
	private ListView listview;
	
	/**
	 * 列表适配器
	 */
	private MeetingOptionAdapter adapter;
	
	/**
	 * 追载项
	 */
	private View moreView;
	
	/**
	 * Footer shown when a network check fails; tapping it retries through handler case 6.
	 */
	private View noNetView;
	
	/**
	 * 加载更多
	 */
	private LinearLayout loadmore;
	
    /**
     * 轮播图片集合
     */
	private ArrayList<View> imagePageViews = null;

	/**
	 * Hosts the banner pages; imageCircleView holds the indicator dots, and both are rebuilt in
	 * handler case 0.
	 */
	private ViewPager viewPager = null;

	private ViewGroup imageCircleView = null;

	/**
	 * 轮播小圆点集合
	 */
	private ImageView[] imageCircleViews = null;

	/**
	 * 当前轮播图片下标
	 */
	private AtomicInteger what = new AtomicInteger(0);

	/**
	 * 轮播开关
	 */
	private boolean isContinue = true;
	
	/**
	 * 轮播线程运行中（onDestroy 时结束）
	 */
	private volatile boolean isSliding = true;
	
	/**
	 * 轮播标题
	 */
	private TextView tvSlideTitle = null;
	
	/**
	 * 轮播控件
	 */
	private ConSlideImageLayout slideLayout = null;
	
	/**
	 * Rows shared with the adapter and changed only inside handler on the UI thread; its size is
	 * the next page offset and is compared against totalNum.
	 */
	private List<MeetingInfo> meetingList = new ArrayList<MeetingInfo>();
	
	/**
	 * Ad entries written by getGGValues on a worker thread, then read by handler case 0 and by
	 * ImagePageChangeListener.
	 */
	private List<MeetingRecommandImgInfo> listTitle = new ArrayList<MeetingRecommandImgInfo>();
	
	/**
	 * Records whether moreView is attached as a footer, so adding and removing each happen at most
	 * once; isHaveNoNetView does the same for noNetView.
	 */
	private Boolean isHaveMoreView = false;
	
	private Boolean isHaveNoNetView = false;
	
	/**
	 * Holds the raw first-page JSON written by getServerValues and read back by getCacheData.
	 */
	private String cacheFileName;
	
	/**
	 * Total row count, taken from the total field of the first item in each response; both worker
	 * threads and handler write it.
	 */
	private int totalNum;
	
	private ScrollViewExtend scrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the request has no
		// effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_recommand_activity);
		// Read before any thread starts, because every request URL embeds it.
		clientId = SharedPrefUtil.getClientId(this);
		getView();
		intent = getIntent();
		cacheFileName = "meetingrecommand.txt";
		// The cache read runs off the UI thread, and getCacheData in turn starts the ad loading
		// thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getCacheData();
			}
		}).start();
		// The upgrade check runs in parallel with the list and ad loading and does not depend on
		// them.
		getUpdateValue();
	}
	
	/**
	 * Both fields are filled by the upgrade thread before it sends message 10, and the dialog in
	 * case 10 reads them.
	 */
	float newVer;
	Version version;
	/**
	 * Compares the server version string with the installed versionName, both parsed as floats: a
	 * server value of 2.1 against an installed 2.0 sends 10. Any failure is printed and ignored,
	 * so no prompt appears.
	 */
	private void getUpdateValue(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String urlUpdate = "http://api.medapp.example/rest/app/upgrade?" + DoctorPublic.URLSTR + clientId + "&client_os=Android";
					String resultUpdate = ServerClient.excuteHttpUrl("get", urlUpdate,
							null, null, null);
					version = JsonVersion.getJsonVersion(resultUpdate);
					// A versionName with two dots, such as 1.2.3, cannot be parsed as a float; the
					// outer catch absorbs the exception and the check ends.
					float versionCode = Float.parseFloat(getPackageManager().getPackageInfo("com.lorvito.conference", 0).versionName);
					// The versions are compared only when the response reports no error.
					if (version.getError() == null) {
						try {
							newVer = Float.parseFloat(version.getVersion());
							if (newVer > versionCode) {
								handler.sendEmptyMessage(10);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Starts the ad load, then reads the list cache. A non-empty cached list goes to case 1, which
	 * itself starts getServerValues while serverFlag is still 0. A missing, blank or empty cache
	 * goes straight to the server.
	 */
	private void getCacheData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				getGGValues();
			}
		}).start();
		String value = ConfigCache.getConfigCache(cacheFileName);
		if(StringKit.isNotBlank(value)){
			List<MeetingInfo> list = JsonUtil.getJson(MeetingInfo.class, value, true, "topList");
			if(list != null && list.size() > 0){
				// the list behind the adapter changes on the UI thread only (case 1)
				handler.obtainMessage(1, list).sendToTarget();
			}else{
				getServerValues();
			}
		}else{
			getServerValues();
		}
	}
	
	/*
	 * 获取广告
	 */
	private void getGGValues(){
		// Loads up to three ads. A fresh non-blank response is parsed and cached to
		// meetingrecommandimg.txt, while a blank response or no network falls back to that file.
		// An exception leaves listTitle unchanged. It always ends by sending 0, so the banner is
		// built from whatever listTitle now holds.
		String resultValues;
		if(NetworkCheck.check(this) != null){
			String url = "http://api.medapp.example/rest/medapp/conference/adv/list?type=1&location=16&" + DoctorPublic.URLSTR + clientId+"&limit=3";
			try {
				resultValues = ServerClient.excuteHttpUrl("get", url, null,null, null);
				if(StringKit.isNotBlank(resultValues)){
					listTitle = JsonUtil.getJson(MeetingRecommandImgInfo.class,resultValues, false, "advs");
					ConfigCache.setConfigCache(resultValues, "meetingrecommandimg.txt");
				}else{
					resultValues = ConfigCache.getConfigCache("meetingrecommandimg.txt");
					listTitle = JsonUtil.getJson(MeetingRecommandImgInfo.class,resultValues, false, "advs");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			resultValues = ConfigCache.getConfigCache("meetingrecommandimg.txt");
			listTitle = JsonUtil.getJson(MeetingRecommandImgInfo.class,resultValues, false, "advs");
		}
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * 从服务器获取数据
	 */
	private void getServerValues(){
		// Fetches the first page (start=0) on its own thread and sends 2 with the parsed list, or
		// null when the response is blank. A missing network or any exception sends 3 instead.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(NetworkCheck.check(MeetingRecommandActivity.this) != null){
					// Set before the request, so that a later case 1 does not start a second
					// first-page fetch.
					serverFlag = 1;
					String url = "http://www.medconf.example/api/con/top?" + DoctorPublic.URLSTR + clientId + "&start=0&limit=" + limit;
					try {
						Thread.sleep(2000);
						String values = ServerClient.excuteHttpUrl("get", url, null,null, null);
						List<MeetingInfo> list = null;
						if(StringKit.isNotBlank(values)){
							list = JsonUtil.getJson(MeetingInfo.class,values, true, "topList");
							if(list != null && list.size() > 0){
								// A non-numeric total throws here; the catch then sends 3 instead
								// of 2.
								totalNum = Integer.parseInt(list.get(0).getTotal());
							}
						}
						//缓存到本地
						if(StringKit.isNotBlank(values)){
							// The raw response is cached even when it parsed to an empty list.
							ConfigCache.setConfigCache(values, cacheFileName);
						}
						// the list behind the adapter changes on the UI thread only (case 2)
						handler.obtainMessage(2, list).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, parsing included, shows the no-network footer.
						handler.sendEmptyMessage(3);
					}
				}else{
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}
	
	/**
	 * Binds the views and inflates both footers without attaching them. An empty SlideImageAdapter
	 * is set so the pager has an adapter before any ads arrive.
	 */
	private void getView(){
		listview = (ListView)findViewById(R.id.listview);
		listview.setOnItemClickListener(new meetingListener());
		moreView = getLayoutInflater().inflate(R.layout.load, null);
		loadmore = (LinearLayout)findViewById(R.id.loadmore);
		imagePageViews = new ArrayList<View>();
		viewPager = (ViewPager) findViewById(R.id.image_slide_page);
		imageCircleView = (ViewGroup) findViewById(R.id.layout_circle_images);
		viewPager.setAdapter(new SlideImageAdapter());
		tvSlideTitle = (TextView) findViewById(R.id.tvSlideTitle);
		scrollView = (ScrollViewExtend) findViewById(R.id.scrollView);
		noNetView = LayoutInflater.from(this).inflate(R.layout.networknone, null);
		noNetView.setOnClickListener(noNetClickListener);
		// Three outcomes: with network, remaining rows and no load in progress, the next page is
		// fetched; when everything is loaded, 7 removes the footers; without network, 3 shows the
		// no-network footer.
		scrollView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onBottom() {
				if(NetworkCheck.check(MeetingRecommandActivity.this) != null){
					if(totalNum > meetingList.size()){
						// Repeated bottom events are ignored while this is 1; it returns to 0 only
						// in case 5 when rows remain, or when the fetch throws.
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
		});
		
	}
	
	/**
	 * 向列表追加数据
	 */
	private void getScrollValues(){
		// Requests the page that starts at the current row count: with 20 rows loaded and limit
		// 20, the URL asks for start=20. A non-empty page goes to case 5, a blank or empty one to
		// 7, and an exception resets loadmoreFlag and sends 3.
		if(NetworkCheck.check(MeetingRecommandActivity.this)!=null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						start = meetingList.size();
						Log.d("pag","开始取值的下标------"+start);
						String url = "http://www.medconf.example/api/con/top?" + DoctorPublic.URLSTR + clientId + "&start=" +start +"&limit=" +limit;
						String values = ServerClient.excuteHttpUrl("get", url, null,null, null);
						if(StringKit.isNotBlank(values)){
							List<MeetingInfo> list = JsonUtil.getJson(MeetingInfo.class,values, true, "topList");
							if(list != null && list.size() > 0){
								totalNum = Integer.parseInt(list.get(0).getTotal());
								// the list behind the adapter changes on the UI thread only (case 5)
								handler.obtainMessage(5, list).sendToTarget();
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
	
	/**
	 * Retry handler for the no-network footer: it shows a toast if the device is still offline,
	 * otherwise case 6 loads the next page.
	 */
	private OnClickListener noNetClickListener = new OnClickListener() {
        @Override  
        public void onClick(View v) {  
        	if(NetworkCheck.check(MeetingRecommandActivity.this) == null){
        		Toast.makeText(MeetingRecommandActivity.this, R.string.c_nonet, 1500).show();
        	}else{
        		handler.sendEmptyMessage(6);
        	}
        }  
    };  
    
	/**
	 * The two footers exclude each other: adding one first removes the other, and the flags make
	 * repeated calls do nothing.
	 */
	private void addMoreView() {
        removeNoNetView();
        if (!isHaveMoreView) {  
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
	 
	 /**
	  * Mirror of addMoreView for the no-network footer.
	  */
	 private void addNoNetView() {
	        removeMoreView();
	        if (!isHaveNoNetView) {  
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
	 * A touch pauses rotation while a finger is down or moving and resumes it on release.
	 * Returning false lets the pager still handle swipes. The started thread posts the current
	 * index to viewHandler, then advances it and sleeps through whatOption. handler case 0 calls
	 * this method each time it builds the banner.
	 */
	public void getTimerImg(){
		viewPager.setOnPageChangeListener(new ImagePageChangeListener());
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					isContinue = false;
					break;
				case MotionEvent.ACTION_UP:
					isContinue = true;
					break;
				default:
					isContinue = true;
					break;
				}
				return false;
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs until onDestroy sets isSliding to false; the field is volatile so this
				// thread sees the write.
				while (isSliding) {
					if (isContinue) {
						viewHandler.sendEmptyMessage(what.get());
						if(imageCircleViews!=null){
							whatOption();
						}
					}
				}

			}
		}).start();
	}
	
	/**
	 * Advances the banner index and wraps it by subtracting 3. With three dots the index runs 0,
	 * 1, 2, then 3 exceeds the last index 2 and becomes 0. The 5000 ms sleep sets the rotation
	 * period, and an interrupt only shortens one wait.
	 */
	private void whatOption() {
		what.incrementAndGet();
		if (what.get() > (imageCircleViews.length - 1)) {
			what.getAndAdd(-3);
		}
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * 图片滚动处理
	 */
	private final Handler viewHandler = new Handler() {
		// msg.what carries the page index, so the sliding thread can move the pager through this
		// handler on the UI thread.
		@Override
		public void handleMessage(android.os.Message msg) {
			viewPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

    /**
     * Every change to meetingList and the adapter goes through here on the UI thread, so the
     * adapter never sees its list modified from a worker thread.
     */
    Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what){
	        case 0:
	        	// Rebuilds the pages and dots from listTitle, clearing the old views first so that
	        	// a repeated 0 does not duplicate them. A null or empty list leaves the banner
	        	// untouched.
	        	if(listTitle != null && listTitle.size() != 0){
	    			int imgSize = listTitle.size();
	    			imageCircleViews = new ImageView[imgSize];
	    			slideLayout = new ConSlideImageLayout(MeetingRecommandActivity.this, MeetingRecommandActivity.this, listTitle);
	    			slideLayout.setCircleImageLayout(imgSize);
	    			imagePageViews.clear();
	    			imageCircleView.removeAllViews();
	    			for (int i = 0; i < imgSize; i++) {
	    				imagePageViews.add(slideLayout.getSlideImageLayout(listTitle.get(i).getThumb()));
	    				imageCircleViews[i] = slideLayout.getCircleImageLayout(i);
	    				imageCircleView.addView(slideLayout.getLinearLayout(imageCircleViews[i], 10, 10));
	    			}
	    			if (listTitle != null&& !"".equals(listTitle) && listTitle.size() > 0) {
	    				tvSlideTitle.setText(listTitle.get(0).getTitle());
	    				// A fresh adapter is set after imagePageViews is filled, so getCount
	    				// reflects the new pages.
	    				viewPager.setAdapter(new SlideImageAdapter());
	    				viewPager.setOnPageChangeListener(new ImagePageChangeListener());
	    				 getTimerImg();
	    			}
	    		}
	        	break;
	        case 1:
	        	// Shows the cached page, adding the no-network footer when offline. If the network
	        	// is up and no server fetch has started, it starts one; case 2 then replaces these
	        	// rows.
	        	meetingList.clear();
	        	meetingList.addAll((List<MeetingInfo>) msg.obj);
	        	loadmore.setVisibility(View.GONE);
	        	if(NetworkCheck.check(MeetingRecommandActivity.this) == null){
	        		addNoNetView();
	        	}
	        	if(meetingList.size()>0){
	        		totalNum = Integer.parseInt(meetingList.get(0).getTotal());
	        	}
	        	adapter = new MeetingOptionAdapter(MeetingRecommandActivity.this,meetingList);
	        	listview.setAdapter(adapter);
	        	if(NetworkCheck.check(MeetingRecommandActivity.this) != null){
	        		if(serverFlag == 0){
	        			//未访问服务器
	        			getServerValues();
	        		}
	        	}
	        	break;
	        case 2:
	        	// A null list (blank response) keeps the current rows but still rebuilds the
	        	// adapter. The more footer is added only when rows remain, for example a total of
	        	// 45 with 20 loaded.
	        	if(msg.obj != null){
	        		meetingList.clear();
	        		meetingList.addAll((List<MeetingInfo>) msg.obj);
	        	}
	        	loadmore.setVisibility(View.GONE);
	        	if(totalNum > meetingList.size()){
	        		addMoreView();
	        	}
	        	adapter = new MeetingOptionAdapter(MeetingRecommandActivity.this,meetingList);
	    		listview.setAdapter(adapter);
	        	break;
	        case 3:
	        	// An adapter is created if none exists, so the (possibly empty) list shows under
	        	// the no-network footer.
	        	loadmore.setVisibility(View.GONE);
	        	addNoNetView();
	        	if(adapter == null){
	        		adapter = new MeetingOptionAdapter(MeetingRecommandActivity.this,meetingList);
	        		listview.setAdapter(adapter);
	        	}
	        	break;
	        case 5:
	        	// Appends the page and notifies the adapter. Only an exact match with totalNum
	        	// removes the footer. Otherwise, for example 40 of 45, the flag resets so the next
	        	// bottom event loads more.
	        	meetingList.addAll((List<MeetingInfo>) msg.obj);
	        	loadmore.setVisibility(View.GONE);
	        	if(adapter != null){
	        		removeNoNetView();
	        		adapter.notifyDataSetChanged();
	        		if(meetingList.size() == totalNum){
	        			//全部加载完
	        			 removeMoreView();
	        		}else{
	        			loadmoreFlag = 0;
	        			addMoreView();
	        		}
	        	}
	        	break;
	        case 6:
	        	//有网络再加载数据
				addMoreView();
	        	// The flag is set before fetching, so a bottom event during this load does not
	        	// start a second one.
	        	loadmoreFlag = 1;
				getScrollValues();
	        	break;
	        case 7:
	        	//全部加载完
	        	removeNoNetView();
	        	removeMoreView();
	        	break;
	        case 10:
	        	// Confirming hands the download URL from version to Update, to be saved as
	        	// Doctorpda.apk.
	        	new AlertDialog.Builder(getParent()).setMessage("是否更新最新版本"+newVer+"?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Update up = new Update(MeetingRecommandActivity.this);
						up.execute("Doctorpda.apk", version.getVersionUrl());
					}
				}).setNegativeButton("取消", null).show();
	        	break;
	        }
	    }
	};
	
	/**
	 * Keeps slideLayout's index, the title and the dots in step with the selected page: the
	 * selected dot gets circle_focus and all others circle_normal. The title is bounds-checked
	 * against listTitle.
	 */
	private class ImagePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			slideLayout.setPageIndex(index);
			if (listTitle.size() > index) {
				tvSlideTitle.setText(listTitle.get(index).getTitle());
			}
			for(int i = 0;i < imageCircleViews.length; i++){  
				imageCircleViews[index].setBackgroundResource(R.drawable.circle_focus);
				if (index != i) {
					imageCircleViews[i].setBackgroundResource(R.drawable.circle_normal);
				}
			}
		}
	}
	
	/**
	 * Pages are the prebuilt views in imagePageViews. instantiateItem adds the view at a position
	 * and returns it as the key, so isViewFromObject compares identity and destroyItem removes the
	 * same view. saveState returns null, so nothing is kept across restarts.
	 */
	private class SlideImageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imagePageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(imagePageViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(imagePageViews.get(arg1));
			return imagePageViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
		
		
	}
	
	/**
	 * listView点击事件监听类
	 */
	private class meetingListener implements OnItemClickListener {

		/**
		 * Positions past the last row, such as a footer, are ignored. Type "1" opens
		 * ConferenceActivity with the id and date, and any other type opens ConDescActivity with a
		 * notice URL built from the id. The intent field is overwritten each time.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long rowId) {
			if(position > meetingList.size() - 1){
				return;
			}else{
				String id = meetingList.get(position).getId();//会议id
				String type = meetingList.get(position).getType();//会议类型
				String date_str = meetingList.get(position).getDate_str();//会议的date
				if("1".equals(type)){
					intent = new Intent(MeetingRecommandActivity.this, ConferenceActivity.class);
					intent.putExtra("con_id", id);
					intent.putExtra("date_str", date_str);
				}else{
					intent = new Intent(MeetingRecommandActivity.this, ConDescActivity.class);
					intent.putExtra("url", "http://www.medconf.example/mp/con/notice?notice_id="+id);
				}
				startActivity(intent);
			}
		}
	}

	/**
	 * A back press within 2000 ms of the previous one exits: the first press shows a toast and
	 * records the time, and the second calls closeApp, resets this field and finishes.
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			if((System.currentTimeMillis()-exitTime) > 2000){
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}else {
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
		// Redraws the rows when the activity returns to the foreground.
		if (adapter != null) {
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the banner thread's loop.
		isSliding = false;
	}
}
