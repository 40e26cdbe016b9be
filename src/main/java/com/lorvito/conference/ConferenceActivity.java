/*
 * Shows the home screen of one conference: a banner pager on top, a nine-cell menu grid and a
 * button that collects or uncollects the conference. onCreate reads the conference id from the
 * launching intent and builds the static views. It then starts a worker thread that loads banners
 * from a cache file or the server and downloads their images. Worker threads never touch views;
 * they post numbered messages to handler, which rebuilds the pager (272), toggles the collect
 * button (273 to 276) or shows a timeout toast (277). Actions that need a logged-in session open a
 * login dialog for result and are replayed in onActivityResult.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.info.ConBanner;
import com.lorvito.conference.json.ConBannerJson;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.ImageLoader;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class ConferenceActivity extends Activity {
	private Intent intent;
	/**
	 * Drawable for each grid cell. Index i pairs with titles[i] built in initView and with case i
	 * of the grid click switch, so all three must keep the same order and length.
	 */
	private int[] imageIds = new int[] { R.drawable.c_desc, R.drawable.c_plan,
			R.drawable.c_expert, R.drawable.c_org, R.drawable.c_map,
			R.drawable.c_sign, R.drawable.c_address, R.drawable.c_msg,
			R.drawable.c_company };
	private String clientId;
	/**
	 * Sized for nine entries only as a placeholder; initView replaces it with the localized labels
	 * before the grid is built.
	 */
	private String[] titles = new String[9];
	private ViewPager viewpager;
	/**
	 * Backing list for SlideImageAdapter. It starts empty in initView, so the pager shows no pages
	 * until message 272 swaps in a new list built from conBanners.
	 */
	private ArrayList<View> imagePageViews = null;
	private GridView gridView = null;
	/**
	 * The default value is overwritten in onCreate by the con_id extra, which is null if the
	 * launching intent lacks it. conId keys both cache file names and every request URL.
	 */
	private String conId = "d6f17fnoqrt000000000";
	private String conName = "";
	private String date_str;
	/**
	 * Filled on the worker thread in getADV and read by the handler on the main thread, so it must
	 * be assigned before message 272 is sent.
	 */
	private List<ConBanner> conBanners;
	private Button addconBtn = null;
	/**
	 * Attached while the conference is not collected. It checks connectivity first, then the
	 * session key; with no session it opens the login dialog, and onActivityResult resumes the
	 * collect using the matching request code.
	 */
	private View.OnClickListener addConListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (null != NetworkCheck.check(ConferenceActivity.this)) {
				// 收藏会议
				if (SharedPrefUtil.getSessionKey(ConferenceActivity.this)
						.equals("")) {
					intent = new Intent(ConferenceActivity.this,
							LoginAndRegisterDialogActivity.class);
					startActivityForResult(intent, LOGNIN_REGISTER_COLLECT);
				} else {
					collectCon();
				}
			} else {
				Toast.makeText(ConferenceActivity.this, "\u7f51\u7edc\u672a\u8fde\u63a5\u4e0d\u80fd\u6536\u85cf\u4f1a\u8bae!",
						Toast.LENGTH_LONG).show();
			}
			
		}
	};
	/**
	 * Request codes passed to the login dialog; onActivityResult uses them to replay the action
	 * the user started before logging in.
	 */
	private int LOGNIN_REGISTER_COLLECT = 1;
	private int LOGNIN_REGISTER_SIGN = 2;
	private int LOGNIN_REGISTER_ADDRESS = 3;
	private int LOGNIN_REGISTER_CANCEL_COLLECT = 4;
	
	/**
	 * Mirror of addConListener for the collected state. initView and messages 273 and 275 swap
	 * which of the two listeners is attached to addconBtn.
	 */
	private View.OnClickListener removeConListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (null != NetworkCheck.check(ConferenceActivity.this)) {
				// 取消收藏会议
				if (SharedPrefUtil.getSessionKey(ConferenceActivity.this)
						.equals("")) {
					intent = new Intent(ConferenceActivity.this,
							LoginAndRegisterDialogActivity.class);
					startActivityForResult(intent,
							LOGNIN_REGISTER_CANCEL_COLLECT);
				} else {
					cancelCollectCon();
				}
			} else {
				Toast.makeText(ConferenceActivity.this, "\u7f51\u7edc\u672a\u8fde\u63a5\u4e0d\u80fd\u53d6\u6d88\u6536\u85cf\u4f1a\u8bae!",
						Toast.LENGTH_LONG).show();
			}
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conference);
		clientId = SharedPrefUtil.getClientId(ConferenceActivity.this);
		// Extras must be read before initView, because initView builds cache file names and URLs
		// from conId.
		intent = getIntent();
		this.conId = intent.getStringExtra("con_id");
		this.conName = intent.getStringExtra("conName");
		this.date_str = intent.getStringExtra("date_str");
		initView();
		// Banner loading does file and network I/O, so it runs off the main thread and reports
		// back only through handler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getADV();
			}
		}).start();
	}

	/**
	 * Tries the cache first and the network second. A cached list whose first entry has error code
	 * "0" is used as is; code "1" is only logged, and any other code does nothing. With no cached
	 * list and a connection, the server reply is written to the cache before it is parsed, so a
	 * later start reads it even if it held an error.
	 */
	private void getADV() {
		String value = ConfigCache.getConfigCache("conbanner" + conId + ".txt");
		conBanners = ConBannerJson.getJsonValues(value);
		if (conBanners != null && conBanners.size() > 0) {
			String errCode = conBanners.get(0).getErrorCode();
			if (errCode.equals("0")) {
				getBannerImages();
				handler.sendEmptyMessage(272);
			} else if (errCode.equals("1")) {
				Log.e("ConferencActivity", conBanners.get(0).getErrorMsg());
			}
		} else {
			if (null != NetworkCheck.check(this)) {
				String url = "http://www.conference.example/api/con?con_id=" + conId + "&"
						+ DoctorPublic.URLSTR + clientId;
				try {
					String resultValues = ServerClient.excuteHttpUrl("get", url, null,
							null, null);
					ConfigCache.setConfigCache(resultValues, "conbanner"
							+ conId + ".txt");
					conBanners = ConBannerJson.getJsonValues(resultValues);
					// Only the first entry carries the error state. An empty list also falls to
					// the else branch, which posts 272 and leaves the pager with no pages.
					if (conBanners.size() > 0 && conBanners.get(0).getErrorCode().equals("1")) {
						Log.e("ConferencActivity", conBanners.get(0).getErrorMsg());
					} else {
						getBannerImages();
						handler.sendEmptyMessage(272);
					}
				} catch (TimeoutException e) {
					// A timeout gets a toast through message 277; other failures are only printed,
					// and the pager stays empty.
					handler.sendEmptyMessage(277);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
	}

	// 在后台线程下载banner图片到缓存，handler只从缓存读取
	private void getBannerImages() {
		// Each getBitmap call takes its path from dealImagePath, the same transformation the
		// handler applies before loadImageFromCache, so both sides use matching paths.
		ImageLoader imageLoader = new ImageLoader(this, R.drawable.morenimg, 5, 0);
		for (ConBanner conBanner : conBanners) {
			imageLoader.getBitmap(dealImagePath(conBanner.getPic_path()));
		}
	}

	/**
	 * Builds the static UI: the back button, the collect button state read from the con_collect
	 * cache file, an empty banner pager and the nine-cell menu grid.
	 */
	private void initView() {
		titles = new String[] { getString(R.string.c_desc),
				getString(R.string.c_plan), getString(R.string.c_expert),
				getString(R.string.c_org), getString(R.string.c_map),
				getString(R.string.c_sign), getString(R.string.c_address),
				getString(R.string.c_msg), getString(R.string.c_company) };

		Button btnback = (Button) findViewById(R.id.btnback);
		btnback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_left_ins,
						R.anim.push_left_outs);
			}
		});
		addconBtn = (Button) findViewById(R.id.addcon);
		String mycon = ConfigCache.getConfigCache("con_collect" + conId
				+ ".txt");
		// Only the exact string "true" counts as collected; a missing file, or "false" written by
		// cancelCollectCon, leaves the add state.
		if (mycon != null && mycon.equals("true")) {
			addconBtn = (Button) findViewById(R.id.addcon);
			addconBtn.setBackgroundResource(R.drawable.removecon);
			addconBtn.setOnClickListener(removeConListener);
		} else {
			addconBtn.setOnClickListener(addConListener);
		}
		imagePageViews = new ArrayList<View>();
		viewpager = (android.support.v4.view.ViewPager) findViewById(R.id.adv_slide);
		viewpager.setAdapter(new SlideImageAdapter());
		gridView = (GridView) findViewById(R.id.gridView);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imageIds.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("image", imageIds[i]);
			item.put("title", titles[i]);
			listItems.add(item);
		}
		// Binds each map's "title" and "image" keys, in that order, to the R.id.title and
		// R.id.image views of the c_items layout.
		SimpleAdapter adpter = new SimpleAdapter(this, listItems,
				R.layout.c_items, new String[] { "title", "image" }, new int[] {
						R.id.title, R.id.image });
		gridView.setAdapter(adpter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position equals the index into imageIds and titles, so each case opens the
				// screen for that cell.
				switch (position) {
				case 0: {
					Intent intent = new Intent(ConferenceActivity.this,
							ConDescActivity.class);
					intent.putExtra("con_id", conId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("url", "http://www.conference.example/mp/con/desc?con_id="
							+ conId);
					intent.putExtra("title",
							ConferenceActivity.this.getString(R.string.c_desc));
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_ins,
							R.anim.push_left_outs);
					break;
				}
				case 1: {
					Intent intent = new Intent(ConferenceActivity.this,
							ConPlanActivity.class);
					intent.putExtra("con_id", conId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_ins,
							R.anim.push_left_outs);
					break;
				}
				case 2: {
					Intent intent = new Intent(ConferenceActivity.this,
							ExpertListActivity.class);
					intent.putExtra("con_id", conId);
					intent.putExtra("intent_code", "expert");
					intent.putExtra("intent_url", "/api/con/expert/list");
					intent.putExtra("is_btn",false);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_ins,
							R.anim.push_left_outs);
					break;
				}
				case 3: {
					Intent intent = new Intent(ConferenceActivity.this,
							ConDescActivity.class);
					intent.putExtra("con_id", conId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("url", "http://www.conference.example/mp/con/org?con_id="
							+ conId);
					intent.putExtra("title",
							ConferenceActivity.this.getString(R.string.c_org));
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_ins,
							R.anim.push_left_outs);
					break;
				}
				case 4: {
					Intent intent = new Intent(ConferenceActivity.this,
							MapMainActivity.class);
					intent.putExtra("con_id", conId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_ins,
							R.anim.push_left_outs);
					break;
				}
				// Sign-in and the address book need a session. Unlike the collect listeners, the
				// session is checked before connectivity, and the login dialog opens only when a
				// connection exists.
				case 5:
					// 签到
					if (StringKit.isBlank(SharedPrefUtil.getSessionKey(ConferenceActivity.this))) {
						if (null != NetworkCheck
								.check(ConferenceActivity.this)) {
							Intent intent = new Intent(ConferenceActivity.this,
									LoginAndRegisterDialogActivity.class);
							startActivityForResult(intent, LOGNIN_REGISTER_SIGN);
						} else {
							Toast.makeText(ConferenceActivity.this, "\u7f51\u7edc\u4e0d\u7ed9\u529b\uff01",
									1500).show();
						}
					} else {
						sign();
					}
					break;
				case 6:
					// 通讯录
					if (StringKit.isBlank(SharedPrefUtil.getSessionKey(ConferenceActivity.this))) {
						if (null != NetworkCheck
								.check(ConferenceActivity.this)) {
							Intent intent = new Intent(ConferenceActivity.this,
									LoginAndRegisterDialogActivity.class);
							startActivityForResult(intent, LOGNIN_REGISTER_ADDRESS);
						} else {
							Toast.makeText(ConferenceActivity.this, "\u7f51\u7edc\u4e0d\u7ed9\u529b\uff01",
									1500).show();
						}
					} else {
						address();
					}
					break;
				case 7: {
					Toast.makeText(ConferenceActivity.this, "\u7248\u804a", Toast.LENGTH_LONG);
					Intent intent = new Intent(ConferenceActivity.this,
							ConChatActivity.class);
					intent.putExtra("con_id", conId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_ins,
							R.anim.push_left_outs);
					break;
				}
				case 8: {
					Intent intent = new Intent(ConferenceActivity.this,
							ConDescActivity.class);
					intent.putExtra("con_id", conId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("url",
							"http://www.conference.example/mp/con/company?con_id="
									+ conId);
					intent.putExtra("title",
							ConferenceActivity.this.getString(R.string.c_company));
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_ins,
							R.anim.push_left_outs);
					break;
				}
				}
			}
		});
	}

	/**
	 * Opens the sign page with the current session key appended as ref_account, so it must only
	 * run once a session exists, as both callers ensure.
	 */
	private void sign() {
		intent = new Intent(ConferenceActivity.this, ConSignActivity.class);
		intent.putExtra("con_id", conId);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("url", "http://www.conference.example/mp/con/sign?con_id=" + conId
				+ "&ref_account="+ SharedPrefUtil.getSessionKey(this));
		intent.putExtra("title", getString(R.string.c_sign));
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs);
	}

	/**
	 * Reuses ExpertListActivity in address mode: a different intent_code and API path, and is_btn
	 * true where the expert cell of the grid passes false.
	 */
	private void address() {
		intent = new Intent(ConferenceActivity.this,
				ExpertListActivity.class);
		intent.putExtra("con_id", conId);
		intent.putExtra("intent_code", "address");
		intent.putExtra("intent_url", "/api/my/sign/list");
		intent.putExtra("is_btn",true);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs);
	}

	/**
	 * Runs on a new thread. When the reply's success field is true it posts 273 and writes "true"
	 * to the con_collect cache file, so the next initView shows the collected state. A false flag,
	 * an unparseable reply or any exception posts 274.
	 */
	private void collectCon() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://www.conference.example/api/my/con?con_id=" + conId
						+ "&account_id="
						+ SharedPrefUtil.getSessionKey(ConferenceActivity.this) + "&" + DoctorPublic.URLSTR
						+ clientId;
				try {
					String resultValues = ServerClient.excuteHttpUrl("get", url, null,
							null, null);
					JSONObject object = new JSONObject(resultValues);
					if (object.getBoolean("success") == true) {
						handler.sendEmptyMessage(273);
						ConfigCache.setConfigCache("true", "con_collect" + conId
								+ ".txt");
					} else {
						handler.sendEmptyMessage(274);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(274);
				}
			}
		}).start();
	}

	/**
	 * Same flow as collectCon against the cancel endpoint: it posts 275 and writes "false" to the
	 * cache file on success, and posts 276 otherwise.
	 */
	private void cancelCollectCon() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://www.conference.example/api/my/cancle_con?con_id=" + conId
						+ "&account_id="
						+ SharedPrefUtil.getSessionKey(ConferenceActivity.this) + "&" + DoctorPublic.URLSTR
						+ clientId;
				try {
					String resultValues = ServerClient.excuteHttpUrl("get", url, null,
							null, null);
					JSONObject object = new JSONObject(resultValues);
					if (object.getBoolean("success") == true) {
						handler.sendEmptyMessage(275);
						ConfigCache.setConfigCache("false", "con_collect" + conId
								+ ".txt");
					} else {
						handler.sendEmptyMessage(276);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(276);
				}
			}
		}).start();

	}

	/**
	 * Checks the session key instead of resultCode. Any request whose login left a non-blank
	 * session replays its action; closing the dialog without logging in does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (StringKit.isNotBlank(SharedPrefUtil
				.getSessionKey(ConferenceActivity.this))) {
			if (requestCode == LOGNIN_REGISTER_COLLECT) {
				collectCon();
			} else if (requestCode == LOGNIN_REGISTER_SIGN) {
				sign();
			} else if (requestCode == LOGNIN_REGISTER_ADDRESS) {
				address();
			} else if (requestCode == LOGNIN_REGISTER_CANCEL_COLLECT) {
				cancelCollectCon();
			}
		}
	}

	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
		}
	}

	/**
	 * Pages come straight from imagePageViews. getCount reads the field on every call, so a new
	 * adapter is set after the list is replaced to make the pager pick up the new size.
	 */
	private class SlideImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imagePageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imagePageViews.get(position));
		}

		/**
		 * Returns the page view itself as the key, which isViewFromObject then matches by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(imagePageViews.get(position));
			return imagePageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * No pager state is saved or restored; pages are always rebuilt from conBanners.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

	}
	/**
	 * Inserts a size suffix before the extension, using the stored screen width and a quarter of
	 * the stored screen height (integer division). For pic.jpg with width 720 and height 1280 the
	 * result is pic_720x320.jpg. A blank path gives an empty string. The path is expected to
	 * contain a dot, and the height preference to hold an integer.
	 */
	private String dealImagePath(String path){
		return StringKit.isNotBlank(path)?path.substring(0, path.lastIndexOf("."))+"_"+SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_PIXEL_WIDTH, null)+"x"+Integer.parseInt(SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_PIXEL_HEIGHT, null))/4+path.substring(path.lastIndexOf("."),path.length()):"";
	}

	/**
	 * Created on the main thread as an instance field, so every message posted from the worker
	 * threads is handled on the UI thread, where views may be changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Rebuilds every banner page from conBanners. Each page is a layout whose background
			// is the cached bitmap, or the default image when it is not cached, with a centered
			// title followed by date_str.
			case 272:
				imagePageViews = new ArrayList<View>();
				viewpager.removeAllViews();
				LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				imageLinerLayoutParames.gravity = Gravity.CENTER;
				ImageLoader imageLoader = new ImageLoader(
						ConferenceActivity.this, R.drawable.morenimg, 5, 0);
				Iterator it = conBanners.iterator();
				while (it.hasNext()) {
					ConBanner conBanner = (ConBanner) it.next();
					// each page needs its own layout; a view can only have one parent
					LinearLayout imageLinerLayout = new LinearLayout(
							ConferenceActivity.this);
					Bitmap map = imageLoader.loadImageFromCache(dealImagePath(conBanner
							.getPic_path()));
					if (map == null) {
						map = BitmapFactory.decodeResource(getResources(),
								R.drawable.morenimg);
					}
					// Set on every iteration, so the pager ends up five pixels taller than the
					// last banner's bitmap.
					viewpager
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									map.getHeight() + 5));
					TextView view = new TextView(ConferenceActivity.this);
					imageLinerLayout.setBackgroundDrawable(new BitmapDrawable(
							map));
					// Title text is skipped when it is absent or equals the literal string null.
					if (null != conBanner.getTitle()
							&& !conBanner.getTitle().equals("null")) {
						view.setText(conBanner.getTitle() + "\n\n"
								+ (StringKit.isBlank(date_str) ? "" : date_str));
					}
					view.setGravity(Gravity.CENTER);
					view.setTextColor(Color.parseColor("#2090d4"));
					view.setTextSize(23);
					imageLinerLayout.addView(view, imageLinerLayoutParames);
					imagePageViews.add(imageLinerLayout);
				}
				viewpager.setAdapter(new SlideImageAdapter());
				break;
			// Collect succeeded, so the button switches to the remove background and listener; 275
			// does the reverse.
			case 273:
				Toast.makeText(ConferenceActivity.this,
						"\u6536\u85cf\u4f1a\u8bae\u6210\u529f!", Toast.LENGTH_SHORT).show();
				addconBtn.setBackgroundResource(R.drawable.removecon);
				addconBtn.setOnClickListener(removeConListener);
				break;
			case 274:
				Toast.makeText(ConferenceActivity.this, "\u6536\u85cf\u4f1a\u8bae\u5931\u8d25!",
						Toast.LENGTH_SHORT).show();
				break;
			case 275:
				Toast.makeText(ConferenceActivity.this, "\u53d6\u6d88\u6536\u85cf\u4f1a\u8bae\u6210\u529f!",
						Toast.LENGTH_SHORT).show();
				addconBtn.setBackgroundResource(R.drawable.addcon);
				addconBtn.setOnClickListener(addConListener);
				break;
			case 276:
				Toast.makeText(ConferenceActivity.this, "\u53d6\u6d88\u6536\u85cf\u4f1a\u8bae\u5931\u8d25!",
						Toast.LENGTH_SHORT).show();
				break;
			case 277:
				Toast.makeText(ConferenceActivity.this, "\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u73af\u5883!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * The analytics agent's onResume and onPause calls are paired with the activity lifecycle.
	 */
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
