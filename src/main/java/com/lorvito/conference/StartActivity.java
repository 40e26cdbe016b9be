/*
 * Shows the launch logo for four seconds and then opens MainActivity, while background threads
 * register the device, refresh the remote config and cache the meeting categories. onCreate first
 * loads the device info and screen size, which are measured once and stored in shared preferences,
 * then read back on later launches; setSlogo needs these sizes to scale the logo. When no client
 * id is stored, getClientId registers the device and then runs the open-app statistic and the
 * category download itself, clearing isOpenApp so onCreate does not repeat them. The flags
 * isStopped and isTimeUp let the timer, onStop and onRestart agree on when MainActivity is opened.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;

import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.ImageLoader;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

/**
 * 应用启动界面
 * 
 */
public class StartActivity extends Activity {
	
	/**
	 * 是否为第一次打开启动界面
	 */
	private Boolean isOpenApp=true;
	
	/**
	 * phone信息和对应的关键描述
	 */
	private String phoneInfo;
	
	/**
	 * Screen density, either measured from DisplayMetrics or parsed back from its stored string.
	 */
	public float density;
	
	/**
	 * 分辨率
	 */
	public int widthPixels;
	//分辨率
	public int heightPixels;
	
	private ImageView slogoImageView;
	private String deviceId;
	/**
	 * Parsed from the package's versionName, e.g. "2.1" becomes 2.1; it stays 0 when the name is
	 * not a plain number, and it is sent in both the registration and the upgrade URLs.
	 */
	private float versionCode;
	private ImageLoader imageLoader;
	/**
	 * The scaled logo is kept in a field so onDestroy can recycle it.
	 */
	private Bitmap slogoBitmap;
	/**
	 * 启动界面是否已切到后台；4秒是否已到
	 */
	private boolean isStopped, isTimeUp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.startactivity);
		// The stored device id also marks that the device info was collected before: without it
		// the info is measured and stored, otherwise it is read back.
		if(SharedPrefUtil.getSharedPrefData(this,DoctorPublic.PHONE_DEVICEID,null)==null){
			//获取用户手机信息
			getPhoneInfo();
		}else{
			//从缓存中读取用户手机信息
			getPhoneInfoFromCache();
		}
		slogoImageView=(ImageView)findViewById(R.id.logoimg);
		imageLoader=new ImageLoader(this, R.drawable.morenimg, 5, 0);
		// Must run after the device info is loaded, since the logo is scaled to widthPixels and
		// heightPixels.
		setSlogo();
		if(SharedPrefUtil.getClientId(this)==null){
			getClientId();
		}
		// A logo fetched here only appears on a later launch, because setSlogo has already read
		// the cache above.
		changeSlogo();
		
		// getClientId() 已调用过时不再重复
		if(isOpenApp){
			AnylysisUtil.openApp(this);
			getMeetingCategoryValues();
		}
		//定义线程完成定时操作
		new Thread(new Runnable(){
        	public void run() {
        		try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			   // 用户已离开启动界面（返回或切到后台）时不再打开主界面，回来时再打开（onRestart）
			   runOnUiThread(new Runnable(){
				   public void run() {
					   // isTimeUp is set before the checks so that onRestart can still open
					   // MainActivity if the user left during the wait.
					   isTimeUp=true;
					   if(isFinishing()||isStopped) return;
					   Intent intent = new Intent(StartActivity.this, MainActivity.class);
					   startActivity(intent);
					   finish();
				   }
			   });
        	}
        }).start();
	}
	
	private void setSlogo(){
		String startLogo=ConfigCache.getConfigCache("startlogo.txt");
		// An absent, empty or literal "null" cached URL falls back to the bundled logo; otherwise
		// the image comes from ImageLoader's cache, and if no bitmap results the view keeps what
		// the layout set.
		if(startLogo==null||"".equals(startLogo)||"null".equalsIgnoreCase(startLogo)){
			slogoBitmap=ImageLoader.convertBitmapPix(BitmapFactory.decodeResource(getResources(), R.drawable.logo),
					widthPixels, heightPixels);
		}else{
			slogoBitmap=ImageLoader.convertBitmapPix(imageLoader.loadImageFromCache(startLogo),
					widthPixels, heightPixels);
		}
		if(slogoBitmap!=null){
			slogoImageView.setImageBitmap(slogoBitmap);
		}
		
	}
	/**
	 * 动态改变启动图标
	 */
	private void changeSlogo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs only with a network; a missing start_logo key throws and also skips the
				// app_extend update.
				if(NetworkCheck.check(StartActivity.this)!=null){
					String url="http://api.meetapp.example/rest/app/init/" + DoctorPublic.APP_KEY + "/getappconfig";
					try {
						String resStr=ServerClient.excuteHttpUrl("get", url, null, null, null);
						JSONObject jo=new JSONObject(resStr);
						String startLogo=jo.getString("start_logo");
						if(StringKit.isNotBlank(startLogo)){
							String value=ConfigCache.getConfigCache("startlogo.txt");
							// A changed logo URL is stored and its image downloaded; an unchanged
							// one is downloaded again only when the image is missing from the
							// cache.
							if(!startLogo.equals(value)){
								ConfigCache.setConfigCache(startLogo, "startlogo.txt");
								imageLoader.loadImageToCache(startLogo);
							}else{
								if(imageLoader.loadImageFromCache(startLogo)==null){
									imageLoader.loadImageToCache(startLogo);
								}
							}
						}
						
						String appExtend=jo.getString("app_extend");
						String values=ConfigCache.getConfigCache("appextend.txt");
						if(!appExtend.equals(values)){
							ConfigCache.setConfigCache(appExtend, "appextend.txt");
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * 获取 android客户端标识符
	 */
	private void getClientId(){
		// Everything under DoctorPublic.SDFILE_PATH is deleted when external storage is mounted,
		// which happens only on a launch with no stored client id.
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			File cacheFile=new File(DoctorPublic.SDFILE_PATH);
			File[] files=cacheFile.listFiles();
			if(files!=null){
				for(int i=0;i<files.length;i++){
					deleteFile(files[i]);
				}
			}
		}
		if(NetworkCheck.check(this)!=null){
			try {
				versionCode= Float.parseFloat(getPackageManager().getPackageInfo("com.lorvito.conference", 0).versionName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Spaces are stripped because phoneInfo is appended unencoded into the query string.
			phoneInfo=phoneInfo.replaceAll(" ", "");
			String url="http://api.meetapp.example/rest/app/init/" + DoctorPublic.APP_KEY + "/" + deviceId + "/client?" +
					"client_os=Android&client_type=mobile&to_market=" + DoctorPublic.TO_MARKET_KEY + "&reso_width=" + widthPixels + 
					"&reso_height=" + heightPixels + "&product_info=" + phoneInfo + "&ver=" + versionCode;
			// Cleared here so onCreate does not run openApp and the category download a second
			// time; without a network it stays true and onCreate runs them.
			isOpenApp=false;
			// 注册客户端放在后台线程，之后再统计打开、缓存分类
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The client id is saved first so updateCallBack and the category URLs read
					// the new id; if registration fails they still run with whatever id is stored.
					try {
						String resStr=ServerClient.excuteHttpUrl("get", url, null, null, null);
						JSONObject jo=new JSONObject(resStr);
						String clientId=jo.getString("client_id");
						SharedPrefUtil.setSharedPrefData(StartActivity.this, DoctorPublic.CLIENT, clientId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//版本更新
					updateCallBack();
					AnylysisUtil.openApp(StartActivity.this);
					getMeetingCategoryValues();
				}
			}).start();
		}
	}
	
	/**
	 * 版本更新的统计
	 */
	private void updateCallBack(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String updateTo = "http://api.meetapp.example/rest/app/upgradeto/Android/" + versionCode + "/" + DoctorPublic.TO_MARKET_KEY + "?" + DoctorPublic.URLSTR 
							+ SharedPrefUtil.getClientId(StartActivity.this);
					ServerClient.excuteHttpUrl("post", updateTo, null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 删除缓存文件
	 * @param file
	 */
	private void deleteFile(File file){
		// Recurses depth-first, removing a directory's children before the directory itself.
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				File[] files=file.listFiles();
				for(int i=0;i<files.length;i++){
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}
	
	//获取手机屏幕信息以及其他设备过信息
	private void getPhoneInfo(){
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        widthPixels = outMetrics.widthPixels;
        heightPixels = outMetrics.heightPixels;
        density = outMetrics.density;
        
        // Builds comma-separated KEY:value pairs from android.os.Build, e.g. "MODEL:X,SDK:19,…",
        // with no trailing comma after USER.
        phoneInfo = "VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE + ",";
        phoneInfo +="Product:" +  android.os.Build.PRODUCT+ ",";
        phoneInfo +="CPU_ABI:" + android.os.Build.CPU_ABI+ ",";
        phoneInfo +="TAGS:" + android.os.Build.TAGS+ ",";
        phoneInfo +="VERSION_CODES.BASE:" + android.os.Build.VERSION_CODES.BASE+ ",";
        phoneInfo +="MODEL:" + android.os.Build.MODEL+ ",";
        phoneInfo +="SDK:" + android.os.Build.VERSION.SDK+ ",";
        phoneInfo +="DEVICE:" + android.os.Build.DEVICE+ ",";
        phoneInfo +="DISPLAY:" + android.os.Build.DISPLAY+ ",";
        phoneInfo +="BRAND:" + android.os.Build.BRAND+ ",";
        phoneInfo +="BOARD:" + android.os.Build.BOARD+ ",";
        phoneInfo +="FINGERPRINT:" + android.os.Build.FINGERPRINT+ ",";
        phoneInfo +="ID:" + android.os.Build.ID+ ",";
        phoneInfo +="MANUFACTURER:" + android.os.Build.MANUFACTURER+ ",";
        phoneInfo +="USER:" + android.os.Build.USER;
		// Every value is stored as a string so that getPhoneInfoFromCache can parse it back on
		// later launches.
		SharedPrefUtil.setSharedPrefData(this, DoctorPublic.PHONE_DEVICEID, deviceId);
		SharedPrefUtil.setSharedPrefData(this, DoctorPublic.PHONE_PIXEL_WIDTH, widthPixels+"");
		SharedPrefUtil.setSharedPrefData(this, DoctorPublic.PHONE_PIXEL_HEIGHT, heightPixels+"");
		SharedPrefUtil.setSharedPrefData(this, DoctorPublic.PHONE_PIXEL_DENSITY, density+"");
		SharedPrefUtil.setSharedPrefData(this, DoctorPublic.PHONE_INFO, phoneInfo);
	}
	
	private void getPhoneInfoFromCache(){
		deviceId=SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_DEVICEID, null);
		// Parses the strings written by getPhoneInfo, e.g. "1080" becomes 1080.
		widthPixels=Integer.parseInt(SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_PIXEL_WIDTH,null));
		heightPixels=Integer.parseInt(SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_PIXEL_HEIGHT,null));
		density=Float.parseFloat(SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_PIXEL_DENSITY,null));
		phoneInfo = SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_INFO,null);
	}
	
	private void getMeetingCategoryValues(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(NetworkCheck.check(StartActivity.this)!=null){
					String url="http://www.confdata.example/api/con/allCategary/list?"+DoctorPublic.URLSTR
							+SharedPrefUtil.getClientId(StartActivity.this);
					String url2="http://www.confdata.example/api/con/categary/list?"+DoctorPublic.URLSTR
							+SharedPrefUtil.getClientId(StartActivity.this);
					try {
						// The two lists are fetched in sequence; if the first request fails, the
						// second is skipped and both cache files keep their old contents.
						String resultStr=ServerClient.excuteHttpUrl("get", url, null, null, null);
						ConfigCache.setConfigCache(resultStr, "concategory.txt");
						String resultStr2=ServerClient.excuteHttpUrl("get", url2, null, null, null);
						ConfigCache.setConfigCache(resultStr2, "consubcategory.txt");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * 界面销毁时释放启动图片
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycled only once the activity is gone, since the ImageView draws the bitmap until
		// then.
		if(slogoBitmap!=null){
			slogoBitmap.recycle();
			slogoBitmap=null;
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Tells the timer not to open MainActivity while the launch screen is not visible.
		isStopped=true;
	}
	/**
	 * 切到后台期间4秒已到时，回来再打开主界面
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		isStopped=false;
		// If the four seconds ran out while the user was away, the main screen opens on return;
		// otherwise the still-running timer opens it.
		if(isTimeUp){
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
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
