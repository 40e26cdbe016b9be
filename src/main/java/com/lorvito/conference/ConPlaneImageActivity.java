/*
 * Shows the floor plan image of one conference hall. A worker thread first reads a cache file
 * keyed by hall id. It takes the title and picture path from the first hallPicList entry. With a
 * path it posts message 1; otherwise it fetches from the server, rewrites the cache and posts 2,
 * or posts 3 on failure. The handler loads an image from a path with the screen size inserted into
 * it. If there is no path, it replaces the layout's content with a text notice.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.ImageLoader;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会场平面图图片显示类
 * 
 */
public class ConPlaneImageActivity extends Activity {
	private Button btnback;
	private Intent intent;
	private String clientId;
	private String conId;
	private String hallId;
	/**
	 * Both come from the first hallPicList entry. The worker thread writes them and the handler
	 * reads them.
	 */
	private String title ="";  // 平面图标题
	private String imageUrl ="";  // 平面图路径
	private LinearLayout loadmore;
	private ImageView imageView = null;
	private LinearLayout ll = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.con_plane_image);
		clientId = SharedPrefUtil.getClientId(this);
		intent = this.getIntent();
		// Missing extras become empty strings, so the URL and cache name never contain "null".
		conId = intent.getStringExtra("con_id")==null?"":intent.getStringExtra("con_id");
		hallId = intent.getStringExtra("hall_id")==null?"":intent.getStringExtra("hall_id");
		getView(); 
		new Thread(new Runnable() {
			public void run() {
				getCacheData();
			}
		}).start();

	} 

	/**
	 * 详情加载本地数据
	 */
	private void getCacheData() {
		// The cache is keyed by hall id only, not by conference id.
		String planeImageValues = ConfigCache.getConfigCache("conhall_image"+hallId+".txt");
		try {
			if (planeImageValues != null && !planeImageValues.equals("")) {
				JSONObject objPlane = new JSONObject(planeImageValues);
				JSONArray jsonEvaList = objPlane.getJSONArray("hallPicList");
				if(jsonEvaList != null && jsonEvaList.length()>0){
					JSONObject beanPlane = jsonEvaList.getJSONObject(0);
					title = beanPlane.getString("TITLE"); 
					imageUrl = beanPlane.getString("PIC_PATH");  
				}
			}	
		} catch (JSONException e) { 
			e.printStackTrace();
		} 
		// A cached path avoids the network entirely. Without one, the server is asked.
		if (imageUrl != null & !imageUrl.equals("")) {
			handler.sendEmptyMessage(1);
		} else {
			getServerValues();
		}
	}

	/**
	 * 详情加载服务器数据
	 */
	private void getServerValues() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (NetworkCheck.check(ConPlaneImageActivity.this) != null) {
					String url = "http://www.meeting-host.example/api/con/hall/?con_id="
							+ conId + "&hall_id=" + hallId + "&"
							+ DoctorPublic.URLSTR + clientId+ "&limit=50";

					try {
						String planeImageValues = ServerClient.excuteHttpUrl(
								"get", url, null, null, null);
						if (planeImageValues != null && !planeImageValues.equals("")) { 
							JSONObject objPlane = new JSONObject(planeImageValues);
							JSONArray jsonEvaList = objPlane.getJSONArray("hallPicList"); 
							if(jsonEvaList != null && jsonEvaList.length()>0){
								JSONObject beanPlane = jsonEvaList.getJSONObject(0); 
								title = beanPlane.getString("TITLE"); 
								imageUrl = beanPlane.getString("PIC_PATH");
							}
							// The response is cached even when hallPicList is empty. The next open
							// then finds no path and asks the server again.
							ConfigCache.setConfigCache(planeImageValues, "conhall_image"+hallId+".txt");
						}
						// Sent even without a picture; the handler then shows the no-plan text
						// instead of an image.
						handler.sendEmptyMessage(2);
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
 
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ImageLoader imgLoader = new ImageLoader(ConPlaneImageActivity.this, R.drawable.morenimg,
							5, 0);
			if (imageUrl != null & !imageUrl.equals("")) {
				// The tag holds the same resized path that is passed to DisplayImage.
				imageView.setTag(dealImagePath(imageUrl));
				switch (msg.what) { 
				case 1: //本地获取
					imgLoader.DisplayImage(dealImagePath(imageUrl), ConPlaneImageActivity.this, imageView, 5);
					break;
				case 2: //服务器
					imgLoader.DisplayImage(dealImagePath(imageUrl), ConPlaneImageActivity.this, imageView, 5);
					break;
				}
			}else{
				// ll and loadmore are the same layout. Clearing it replaces the loading content
				// with the notice.
				ll.removeAllViews();
				TextView  tv = new TextView(ConPlaneImageActivity.this);
				// Message 3 means the network failed; any other message with no path means the
				// hall has no uploaded floor plan.
				tv.setText(msg.what == 3 ? getString(R.string.c_nonet) : "该会场没有上传平面图！");
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(16.0f);
				ll.addView(tv);
			}
		}
	};
 
	private void getView() { 
		btnback = (Button) findViewById(R.id.btnback);
		imageView = (ImageView) findViewById(R.id.imageView1);
		loadmore = (LinearLayout) findViewById(R.id.lineargetvalue);
		ll = (LinearLayout) findViewById(R.id.lineargetvalue); 
		btnback.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				finish();
				// Closes with a slide animation instead of the default transition.
				overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs);
			}
		});
	}

	//计算平面图实际URL
	private String dealImagePath(String picPath){
		// Inserts the stored screen width and height before the extension. For example,
		// "/pic/a.jpg" on a 720 by 1280 screen becomes "/pic/a_720x1280.jpg".
		if(picPath != null && !picPath.equals("")){
			return picPath.substring(0,picPath.lastIndexOf("."))
					+"_"+ SharedPrefUtil.getSharedPrefData(ConPlaneImageActivity.this,DoctorPublic.PHONE_PIXEL_WIDTH,null)+"x"+
					SharedPrefUtil.getSharedPrefData(ConPlaneImageActivity.this,DoctorPublic.PHONE_PIXEL_HEIGHT,null)+
					picPath.substring(picPath.lastIndexOf("."),picPath.length());
		}
		// An empty path yields an empty string.
		return "";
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
