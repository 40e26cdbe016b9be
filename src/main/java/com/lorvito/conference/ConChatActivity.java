/*
 * Shows the message board of one conference and lets a logged-in user post a text message with an
 * optional picture. onCreate wires the views and reads the cached JSON on a worker thread: a
 * non-empty cache is shown at once and then refreshed from the server, otherwise the server is
 * asked directly. The first server page (20 items from start=0) replaces the list and starts a
 * single thread that polls the total count every 30 seconds; a larger total shows a button that
 * fetches the difference and puts it at the top. Scrolling to the end loads the next page, using
 * the loaded count as the offset. Posting is a two-step flow: a picked or captured image is
 * uploaded first to obtain a server path, then the text and that path are submitted. Every worker
 * thread hands its result to the handler, so chatList and the footers only change on the UI
 * thread.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvito.conference.adapter.ConChatAdapter;
import com.lorvito.conference.info.ConChatInfo;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.JsonUtil;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 会议留言Activity
 *
 */
public class ConChatActivity extends Activity {
	
	/**
	 * Read from shared preferences in onCreate and appended, after DoctorPublic.URLSTR, to every
	 * request URL.
	 */
	private String clientId;//clientId
    /**
     * Re-read each time the user tries to write; an empty string means not logged in, otherwise it
     * is sent as account_id when submitting.
     */
    private String sessionKey;//账号ID
	
	/**
	 * Created once by onCreateDialog(1) and reused by later showDialog(1) calls; case 4 cancels it
	 * after a successful submit.
	 */
	private Dialog dialog;
	private Button btnCancle;//取消按钮
	private Button btnSubmit;//提交按钮
	private Button btnUploadImg;//上传图片按钮
	private EditText txtMessage;//编辑留言
	private ImageView uploadImageView;//上传的图片
	
	/**
	 * Becomes 1 after the first server page arrives in case 2, so the poll thread is started only
	 * once and case 1 no longer asks the server.
	 */
	private int serverFlag;//服务端标识  0：未启动  1：启动
	/**
	 * Volatile so the poll thread sees the write made in onDestroy; the thread checks it before
	 * each poll, so it stops within one 30-second sleep.
	 */
	private volatile boolean destroyed = false;//界面已关闭，定时器停止
	private ListView listview;//listview
	private ConChatAdapter adapter;
	
	private View moreView;//listview底部显示更多消息视图
	private Button btnback;//返回按钮
	private Button btnwrite;//写留言按钮
	private Button btnMore;//底部显示信息
	/**
	 * Overwritten with chatList.size() before each page request, so it is always the offset of the
	 * next page.
	 */
	private int start = 0; // 列表数据的索引
	private int limit = 20;//每页显示的条目数 
	/**
	 * 1 while a scroll page request is in flight, so repeated idle scroll events do not start
	 * duplicate requests; case 5 and a failed request set it back to 0.
	 */
	private int loadmoreFlag = 0;//底部更多视图的标识
	/**
	 * Total reported by the server in the first item's getTotal(); compared with chatList.size()
	 * to decide whether more pages exist, and with timeTotalNum to count new messages.
	 */
	private int totalNum;//服务器端返回数据总条目数
	/**
	 * Latest total seen by the poll; for example 25 against a totalNum of 22 shows "有3条新消息" and
	 * getNewValues then requests limit=3.
	 */
	private int timeTotalNum;//定时器返回数据总条目数
	
	/**
	 * Backing list of the adapter; changed only in handleMessage, although getScrollValues reads
	 * its size on a worker thread.
	 */
	private List<ConChatInfo> chatList = new ArrayList<ConChatInfo>();
	
	/**
	 * Reused for every submit and cleared before it is filled.
	 */
	private  Map<String, String> map = new HashMap<String, String>();//提交留言的参数

	/**
	 * Written by the submit thread just before it sends message 4, and set to null when the
	 * request throws.
	 */
	private String responseInfo = null;//返回信息
	
	ViewPager mPager = null;
	private LinearLayout loadmore;
	
	/**
	 * These mirror whether each footer is attached right now, so the add and remove helpers can be
	 * called repeatedly without adding a footer twice.
	 */
	private Boolean isHaveMoreView = false;
	private Boolean isHaveNoNetView = false;
	private View noNetView;
	
	private ProgressDialog uploadImgPd = null;//图片上传进度
	private ProgressDialog submitPd = null;//提交数据进度
	
	private Intent intent = null;
	private String conId = null;//conId
	private String message = null;// 文本内容
	private String submitUrl = null;//写留言URL
	
	/**
	 * Runs on the UI thread. Codes: 1 cached list, 2 first server page, 3 offline, 4 submit
	 * result, 5 next page, 6 new-message count, 7 new messages, 8 retry from the offline footer, 9
	 * no more data, 10 image upload finished.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://缓存
				// The cached page replaces the list and totalNum comes from its first item; when
				// online and no server page has arrived yet, a refresh follows, so the cached view
				// is only shown until the server answers.
				chatList.clear();
				chatList.addAll((List<ConChatInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				btnMore.setVisibility(View.GONE);
				if (NetworkCheck.check(ConChatActivity.this) == null) {//如果没网
					addNoNetView();
				}
				if (chatList.size() > 0) {
					totalNum = Integer.parseInt(chatList.get(0).getTotal());
				}
				// The adapter is rebuilt over the same chatList object, so the later
				// notifyDataSetChanged in case 5 sees the items appended to it.
				adapter = new ConChatAdapter(ConChatActivity.this, chatList);
				listview.setAdapter(adapter);
				
				if (NetworkCheck.check(ConChatActivity.this) != null) {
					if (serverFlag == 0) {//启动定时器
						getServerValues();
					}
				}

				break;
			case 2:// 服务器
				chatList.clear();
				chatList.addAll((List<ConChatInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				btnMore.setVisibility(View.GONE);
				// The loading footer is shown only when the server reports more than was loaded,
				// for example a total of 45 with 20 loaded.
				if (totalNum > chatList.size()) {
					addMoreView();
				}
				adapter = new ConChatAdapter(ConChatActivity.this, chatList);
				listview.setAdapter(adapter);
				// Only the first case 2 starts the poll thread; serverFlag is set to 1 after this
				// check.
				if (serverFlag == 0) {
					new Thread(new Runnable() {
						public void run() {
							// The outer loop catches an InterruptedException, logs it and
							// re-enters polling, so only destroyed ends the thread.
							while (!destroyed) {
								try {
									while (!destroyed) {

										// Performs the count request on this background thread and
										// posts 6 when the count has grown.
										getTotalNum();
										Thread.sleep(30000);// 每30秒查询一次新消息数
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				}
				serverFlag = 1;
				break;
				
			case 3://无网络
				// The loading footer is swapped for the offline footer; an adapter is created only
				// if none exists, so data already shown stays visible.
				loadmore.setVisibility(View.GONE);
				btnMore.setVisibility(View.GONE);
				addNoNetView();
				if (adapter == null) {
					adapter = new ConChatAdapter(ConChatActivity.this, chatList);
					listview.setAdapter(adapter);
				}
				break;

			case 4://上传数据
				try {
					// The response is expected to be JSON with string fields msg and success; msg
					// is shown in every case, and only "true" refreshes the list from the server,
					// clears the draft and closes the dialog, so a rejected post keeps the draft
					// open for another try.
					if (StringKit.isNotBlank(responseInfo)) {
						JSONObject json = new JSONObject(responseInfo);
						String message = json.getString("msg");
						String success = json.getString("success");
						
						submitPd.dismiss();
						Toast.makeText(ConChatActivity.this, message,1500).show();

						if ("true".equals(success)) {
							getServerValues();
							
							UPLOADIMAGE_PARTH = "";//本地待上传图片路径
							serverUploadImgPath = "";//服务端返回的图片路径
							uploadImageView.setImageBitmap(null);
							txtMessage.setText("");
							dialog.cancel();
						}
					} else {
						// A blank response, which includes the null set when the request threw,
						// and a JSON error both end with the connection toast.
						submitPd.dismiss();
						Toast.makeText(ConChatActivity.this,R.string.c_connection_out, 1500).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					submitPd.dismiss();
					Toast.makeText(ConChatActivity.this,R.string.c_connection_out, 1500).show();
				}
				break;

			case 5:// 滑动列表取值成功
				// The page is appended to the existing list; the view refreshes only when an
				// adapter is already set.
				chatList.addAll((List<ConChatInfo>) msg.obj);
				loadmore.setVisibility(View.GONE);
				btnMore.setVisibility(View.GONE);

				if (adapter != null) {
					removeNoNetView();
					adapter.notifyDataSetChanged();

					// For example with a total of 45, pages of 20, 20 and 5 make the size 45 and
					// remove the footer; otherwise the flag is reset so the next scroll loads
					// again.
					if (chatList.size() == totalNum) {
						removeMoreView();

					} else {
						loadmoreFlag = 0;
						addMoreView();
					}
				}
				break;
			case 6:
				// With timeTotalNum 25 and totalNum 22 the button reads "有3条新消息"; the poll
				// re-sends 6 every round while the gap stays, refreshing this text.
				btnMore.setText("有"+(timeTotalNum - totalNum)+"条新消息");
				btnMore.setVisibility(View.VISIBLE);
				break;
			case 7:
				// The new items came from start=0, so they are put at the front; totalNum catches
				// up with timeTotalNum, so the poll stops posting 6 until the total grows again.
				chatList.addAll(0, (List<ConChatInfo>) msg.obj);
				totalNum = timeTotalNum;
				btnMore.setVisibility(View.GONE);
				adapter = new ConChatAdapter(ConChatActivity.this, chatList);
				listview.setAdapter(adapter);
				break;
			case 8:
				// Sent from the offline footer: the loading footer goes up and the flag is set
				// before fetching, so an idle scroll cannot start a second fetch.
				addMoreView();
				loadmoreFlag = 1;
				getScrollValues();
				break;
			case 9:
				// Reached when the loaded count already equals the total or a page came back empty
				// or blank; both footers are removed.
				removeNoNetView();
				removeMoreView();

				break;
			case 10:
				// Always sent when the upload thread ends, so the progress dialog is always
				// dismissed; a blank server path is read as failure and clears the thumbnail.
				uploadImgPd.dismiss();
				if (StringKit.isBlank(serverUploadImgPath)) {//图片上传失败
					uploadImageView.setImageBitmap(null);
					Toast.makeText(ConChatActivity.this,R.string.c_connection_out, 1500).show();
				}

				break;
			}
		}
	};
	/**
	 * 没网事, 点击布局事件
	 */
	private View.OnClickListener noNetClickListener = new View.OnClickListener() {
		// Tapping the offline footer either repeats the offline toast or retries the next page
		// through message 8.
		public void onClick(View v) {
			if (NetworkCheck.check(ConChatActivity.this) == null) {
				Toast.makeText(ConChatActivity.this, R.string.c_nonet, 1500).show();
			} else {
				handler.sendEmptyMessage(8);
			}
		}
	};

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private int CAMERAMAN_IMAGE = 0;//照相
	private int SELECT_IMAGE = 1;//相册
	private int LOGNIN_REGISTER = 2;//登录或注册
	/**
	 * Local file to upload; set when a gallery image decodes or a camera photo is saved. Empty
	 * means no image, which also hides the clear option in the picker.
	 */
	private String UPLOADIMAGE_PARTH = "";//本地待上传图片路径
	/**
	 * Static, so it is shared by every instance of this activity; written by checkImage and by the
	 * camera branch.
	 */
	private static String path;
	/**
	 * Filled by the upload thread from the msg_img field and sent as picture on submit; empty
	 * means no uploaded image.
	 */
	private String serverUploadImgPath = "";//服务端返回的图片路径
	private Bitmap photo;
	/**
	 * Computed once when the class loads; camera photos are saved into this directory.
	 */
	private static String chatUploadPath = Environment.getExternalStorageDirectory().getPath()+"/conchat";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getView must run before anything touches the views, and conId must be set before the
		// cache read, because the cache file name and every URL include it.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.con_chat_activity);
		clientId = SharedPrefUtil.getClientId(this);//clientId
		getView();
		intent = getIntent();
		// A missing con_id extra becomes "", giving the cache file name "conchat.txt".
		conId = intent.getStringExtra("con_id") == null ? "" : intent.getStringExtra("con_id");//conId
		new Thread(new Runnable() {
			public void run() {
				getCacheData();
			}
		}).start();
	}

	/**
	 * 查询缓存数据
	 */
	private void getCacheData() {
		// Uses the same file name that getServerValues writes, so the last server response for a
		// conference is what shows first on the next visit.
		Class<ConChatInfo> c = ConChatInfo.class;
		String value = ConfigCache.getConfigCache("conchat" + conId + ".txt");
		List<ConChatInfo> list = JsonUtil.getJson(c, value, true, "messageLogList");
		// 如果缓存为空，第一次请求，或者没判断出来
		if (list != null && list.size() > 0) {
			// the list behind the adapter changes on the UI thread only (case 1)
			handler.obtainMessage(1, list).sendToTarget();
		} else {
			// An empty or unreadable cache goes straight to the server; getServerValues starts its
			// own thread.
			getServerValues();
		}
	}

	/**
	 * 查询服务端数据
	 */
	private void getServerValues() {
		// Fetches the newest limit items from start=0; totalNum is set on this thread before
		// message 2 is posted, so case 2 compares against the new total.
		new Thread(new Runnable() {
			public void run() {
				if (NetworkCheck.check(ConChatActivity.this) != null) {
					String url = "http://www.chatserver.example/api/con/message/list" + "?con_id=" + conId + "&" + DoctorPublic.URLSTR + clientId + "&start=0&"+ "limit=" + limit;
					try {
						Class<ConChatInfo> c = ConChatInfo.class;
						String values = ServerClient.excuteHttpUrl("get", url, null, null, null);
						List<ConChatInfo> list = JsonUtil.getJson(c, values, true, "messageLogList");

						if (list != null && list.size() != 0) {
							totalNum = Integer.parseInt(list.get(0).getTotal());
						}
						// The raw response is cached even when it parsed to an empty list,
						// replacing the previous cache.
						ConfigCache.setConfigCache(values, "conchat" + conId + ".txt");
						// the list behind the adapter changes on the UI thread only (case 2)
						handler.obtainMessage(2, list).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// When offline the server is not asked; case 3 shows the offline footer.
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/**
	 * 取最新更新的记录数
	 */
	private void getTotalNum() {
		if (NetworkCheck.check(ConChatActivity.this) != null) {
			// limit=1 because only the total field of the first item is used.
			String url = "http://www.chatserver.example/api/con/message/list" + "?con_id=" + conId + "&" + DoctorPublic.URLSTR + clientId + "&start=0&" + "limit=1";
			try {
				Class<ConChatInfo> c = ConChatInfo.class;
				String values = ServerClient.excuteHttpUrl("get", url, null,null, null);
				List<ConChatInfo> list = JsonUtil.getJson(c, values, true,"messageLogList");

				// An empty list keeps the previous timeTotalNum; a null list throws here and the
				// round is skipped by the catch.
				if (list.size() != 0) {
					timeTotalNum = Integer.parseInt(list.get(0).getTotal());
				}

				if (timeTotalNum > totalNum) {
					handler.sendEmptyMessage(6);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void getView() {
		// The footers are inflated here but not attached; the add and remove helpers attach them
		// later.
		listview = (ListView) findViewById(R.id.listChat);// listview

		moreView = getLayoutInflater().inflate(R.layout.load, null);
		
		btnMore = (Button) findViewById(R.id.btn_loadMoreInfo);
		btnMore.setVisibility(View.GONE);
		
		btnback = (Button) findViewById(R.id.btnback);//返回按钮
		btnwrite = (Button) findViewById(R.id.btnwrite);//写留言按钮
		
		loadmore = (LinearLayout) findViewById(R.id.lineargetvalue);// 列表底部功能部分
		
		noNetView = LayoutInflater.from(this).inflate(R.layout.networknone,null);/* 没网提示视图 */
		noNetView.setOnClickListener(noNetClickListener);
		
		uploadImgPd = new ProgressDialog(this);//图片上传中
		uploadImgPd.setMessage("图片上传中,请稍后......");
		
		submitPd = new ProgressDialog(this);//数据提交中
		submitPd.setMessage("数据提交中,请稍后......");

		// 获取更多消息
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getNewValues();
			}
		});
		// 返回点击事件
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConChatActivity.this.finish();
				overridePendingTransition(R.anim.push_left_ins,R.anim.push_left_outs);
			}
		});
		
		// 编辑点击事件
		btnwrite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkCheck.check(ConChatActivity.this) != null) {
					sessionKey = SharedPrefUtil.getSessionKey(ConChatActivity.this);//账号ID
					// When logged in the old draft is cleared before the dialog opens, because
					// showDialog reuses the dialog built the first time; otherwise the login
					// screen is opened and onActivityResult may open the dialog afterwards.
					if (!sessionKey.equals("")) {//如果已经登录
						UPLOADIMAGE_PARTH = "";//本地待上传图片路径
						serverUploadImgPath = "";//服务端返回的图片路径
						if (uploadImageView != null) {//上传的图片
							uploadImageView.setImageBitmap(null);
						}
						if (txtMessage != null) {//编辑留言
							txtMessage.setText("");
						}
						showDialog(1);//显示提交留言信息dialog
					} else {//登录或注册
						intent = new Intent(ConChatActivity.this,LoginAndRegisterDialogActivity.class);
						startActivityForResult(intent, LOGNIN_REGISTER);
					}
				} else {
					Toast.makeText(ConChatActivity.this, "网络不给力!", 1500).show();
				}
			}
		});

		// 滚动结束后
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only when scrolling stops with the last row visible; ListView.getCount
				// also counts footer rows, so seeing the footer counts as reaching the end.
				if (listview.getLastVisiblePosition() == listview.getCount() - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 列表最后一个数据
					if (NetworkCheck.check(ConChatActivity.this) != null) {//如果联网
						// More pages exist while the reported total exceeds the loaded count;
						// otherwise message 9 removes the footers.
						if (totalNum > chatList.size()) {// 有数据
							if (loadmoreFlag == 0) {// 下拉是否正在执行
								loadmoreFlag = 1;
								getScrollValues();
							}
						} else {// 无数据
							handler.sendEmptyMessage(9);
						}
					} else {// 无网
						handler.sendEmptyMessage(3);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
		listview.setOnItemClickListener(new conchatItemListener());// 监听列表项目Item事件
	
	}

	/**
	 * 获取最新更新的数据
	 */
	private void getNewValues() {
		// Fetches exactly the gap from start=0, for example limit=3 when the totals are 25 and 22;
		// nothing happens when offline.
		if (NetworkCheck.check(ConChatActivity.this) != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Class<ConChatInfo> c = ConChatInfo.class;
						String url = "http://www.chatserver.example/api/con/message/list" + "?con_id=" + conId+"&"+DoctorPublic.URLSTR+clientId+"&start=0&"+"limit="+(timeTotalNum-totalNum);
						String values = ServerClient.excuteHttpUrl("get", url, null,null, null);
						List<ConChatInfo> list = JsonUtil.getJson(c, values,true, "messageLogList");

						// the list behind the adapter changes on the UI thread only (case 7)
						handler.obtainMessage(7, list).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * 滑动后，获取数据
	 */
	private void getScrollValues() {
		// The offset is the loaded count, so with 20 items shown the request is start=20&limit=20;
		// totalNum is refreshed from the page before message 5 is posted.
		if (NetworkCheck.check(ConChatActivity.this) != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						start = chatList.size();
						Log.d("pag", "开始取值的下标------" + start);
						
						String url = "http://www.chatserver.example/api/con/message/list" + "?con_id=" + conId + "&" + DoctorPublic.URLSTR + clientId + "&start=" + (start) + "&limit=" + limit;
						
						String values = ServerClient.excuteHttpUrl("get", url, null, null, null);
						if (StringKit.isNotBlank(values)) {
							Class<ConChatInfo> c = ConChatInfo.class;
							List<ConChatInfo> list = JsonUtil.getJson(c, values, true,"messageLogList");
							if (list.size() != 0) {
								totalNum = Integer.parseInt(list.get(0).getTotal());
								// the list behind the adapter changes on the UI thread only (case 5)
								handler.obtainMessage(5, list).sendToTarget();
							} else {
								handler.sendEmptyMessage(9);
							}
						} else {
							handler.sendEmptyMessage(9);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Without this reset no later scroll would ever fetch again, because the
						// scroll listener only fetches while the flag is 0.
						loadmoreFlag = 0;//下次滑动时重新加载
						handler.sendEmptyMessage(3);
					}
				}
			}).start();
		}
	}
	
	/**
	 * 添加底部加载更多视图
	 */
	private void addMoreView() {
		// The two footers never show together: each add first removes the other one.
		removeNoNetView();
		if (!isHaveMoreView) {
			isHaveMoreView = true;
			listview.addFooterView(moreView);
		}
	}

	/**
	 * 移除底部无网络样式
	 */
	private void removeNoNetView() {
		if (isHaveNoNetView) {
			isHaveNoNetView = false;
			listview.removeFooterView(noNetView);
		}
	}
	
	/**
	 * 显示无网络样式
	 */
	private void addNoNetView() {
		removeMoreView();
		if (!isHaveNoNetView) {
			isHaveNoNetView = true;
			listview.addFooterView(noNetView);
		}
	}

	/**
	 * 移除底部加载更多视图
	 */
	private void removeMoreView() {
		if (isHaveMoreView) {
			isHaveMoreView = false;
			listview.removeFooterView(moreView);
		}
	}
	
	/**
	 * listview的Item事件
	 */
	private class conchatItemListener implements AdapterView.OnItemClickListener {
		/**
		 * Positions at or beyond chatList.size() are footer rows and are ignored; a message opens
		 * in a detail screen only if its picture is non-empty and not the literal "null".
		 */
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			if (arg2 <= chatList.size() - 1) {
				String itemMessage = chatList.get(arg2).getMessage();
				String itemPicture = chatList.get(arg2).getPicture();
				if (itemPicture != null && !"".equals(itemPicture) && !"null".equalsIgnoreCase(itemPicture)) {
					intent = new Intent(ConChatActivity.this,ConchatDialogActivity.class);
					intent.putExtra("picture", itemPicture);
					intent.putExtra("message", itemMessage);
					startActivity(intent);

				}
				
			}
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first so a cancelled pick does not show or upload the previous bitmap.
		photo = null;//只显示并上传本次选取的图片
		if (Activity.RESULT_OK == resultCode) {// 是否执行成功
			// Gallery results are decoded by checkImage, which also sets UPLOADIMAGE_PARTH on
			// success.
			if (requestCode == SELECT_IMAGE) {// 相册
				photo = checkImage(data);
			} else if (requestCode == CAMERAMAN_IMAGE) {// 照相

				super.onActivityResult(requestCode, resultCode, data);

				// The camera's "data" extra bitmap is saved as a JPEG named IMG_ plus a
				// yyyy_MM_dd_HHmmss timestamp; the upload path changes only when the save returns
				// a non-empty path.
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy_MM_dd_HHmmss");
				String imageName = dateFormat.format(date) + ".jpg";

				photo = (Bitmap) data.getExtras().get("data");// 照片
				String fileParth = ConChatActivity.saveCommentImage(imageName,photo);
				if (fileParth != null && !fileParth.equals("")) {
					UPLOADIMAGE_PARTH = fileParth;
					path = fileParth;
				}
			}
		} else if(requestCode == LOGNIN_REGISTER){//登录或注册
			sessionKey = SharedPrefUtil.getSessionKey(ConChatActivity.this);//账号ID
			if (!sessionKey.equals("")) {//如果已经登录
				UPLOADIMAGE_PARTH = "";//本地待上传图片路径
				serverUploadImgPath = "";//服务端返回的图片路径
				if (uploadImageView != null) {//上传的图片
					uploadImageView.setImageBitmap(null);
				}
				if (txtMessage != null) {//编辑留言
					txtMessage.setText("");
				}
				showDialog(1);//显示提交留言信息dialog
			}
		}

		// The bitmap is scaled to 80x60 only for the thumbnail; the upload sends the file at
		// UPLOADIMAGE_PARTH.
		if (photo != null) {//图片不为空
			photo = convertBitmapPix(photo, 80, 60);
			
			uploadImageView.setImageBitmap(photo);//上传图片缩略图
			uploadImgPd.show();//图片上传中
			uploadImg();//上传图片
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadImg(){
		// Cleared first so a missing file or a failed request leaves it blank, which case 10
		// treats as failure.
		serverUploadImgPath = "";//服务端返回的图片路径
		new Thread(new Runnable() {
			public void run() {
				try {
					File myFile = new File(UPLOADIMAGE_PARTH);
					if(myFile.exists()){
						String url="http://www.chatserver.example/api/my/message/uploadImg"+"?"+DoctorPublic.URLSTR+clientId;
						String result = ServerClient.excuteHttpUrl("post", url,null,"photo", myFile);
						JSONObject jsonObjs=new JSONObject(result);
						serverUploadImgPath = jsonObjs.getString("msg_img");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(10);//图片上传结束（失败时路径为空）
			}
		}).start();
	}

	/**
	 * 将照相后的照片保存到SD卡
	 * 
	 * @param name
	 * @param bitmap
	 * @return 保存的文件路径，失败时为空字符串
	 */
	public static String saveCommentImage(String name, Bitmap bitmap) {
		// Returns "" when external storage is not mounted or the write fails, and callers adopt
		// only non-empty paths; an existing file with the same name is overwritten with a
		// quality-100 JPEG.
		String parth = "";
		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File savePath = new File(chatUploadPath);
				if (!savePath.exists()) {
					savePath.mkdirs();
				}

				String fileParth = chatUploadPath + "/" + name;
				File myFile = new File(chatUploadPath, name);
				if (!myFile.exists()) {
					myFile.createNewFile();
				}
				FileOutputStream fOut = new FileOutputStream(myFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();

				parth = fileParth;
			}
		} catch (Exception e) {
			Log.e("save Bitmap failed", e.getMessage());
		}
		return parth;
	}

	/**
	 * 判断相册选的图片
	 * 
	 * @param data
	 */
	private Bitmap checkImage(Intent data) {
		// The path starts as the URI string and is replaced by the media store DATA column when
		// the query returns a cursor; any failure leaves bitmap null, and the upload path is set
		// only after a successful decode.
		Bitmap bitmap = null;
		Cursor cursor = null;
		try {
			try {
				Uri originalUri = data.getData(); // 获得图片的uri
				path = originalUri.toString();// 获得图片的路径
				String[] proj = { MediaStore.Images.Media.DATA };
				// 查询图片在媒体库中的实际文件路径
				cursor = getContentResolver().query(originalUri, proj, null, null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					path = cursor.getString(column_index);
					cursor.close();
				}
				if (path.contains("file:///"))// URI路径
					path = path.substring(path.indexOf("/sdcard"),
							path.length());
				bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					UPLOADIMAGE_PARTH = path;
				}
			} catch (Exception e) {
				Log.e("checkImage", e.getMessage());
			}
		} catch (Throwable e) {

		}
		if (cursor != null) {
			cursor.close();
		}
		return bitmap;
	}

	/**
	 * 图片的缩放方法
	 * 
	 * @param bitmap
	 *            ：源图片资源
	 * @param newWidth
	 *            ：缩放后宽度
	 * @param newHeight
	 *            ：缩放后高度
	 * @return 缩放后的图片，失败时为null
	 */
	public static Bitmap convertBitmapPix(Bitmap bitmap, int newWidth,
			int newHeight) {
		// Each axis is scaled on its own, so the aspect ratio is not kept: 160x120 to 80x60 uses
		// 0.5 and 0.5, while 200x100 uses 0.4 and 0.6. Returns null for null input or on failure.
		Bitmap newBitmap = null;
		if (bitmap != null) {
			try {
				try {
					// 获取这个图片的宽和高
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// 创建操作图片用的matrix对象
					Matrix matrix = new Matrix();
					// 计算缩放比例
					float scaleWidth = ((float) newWidth) / width;
					float scaleHeight = ((float) newHeight) / height;
					// 设置缩放比例
					matrix.postScale(scaleWidth, scaleHeight);
					// 建立新的bitmap,其内容是对原bitmap的缩放后的图
					newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
							matrix, true);
				} catch (Exception e) {
					Log.e("convertBitmapPix", e.getMessage());
				}
			} catch (Throwable t) {

			}
		}
		return newBitmap;
	}

	private void submitChat(){
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 builds the compose dialog with its image, submit and cancel buttons; other ids
		// return the dialog field unchanged.
		if (id == 1) {

			dialog = new Dialog(ConChatActivity.this);
			View dialogView = LayoutInflater.from(ConChatActivity.this).inflate(R.layout.conchat_dialog, null);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogView);
			
			btnUploadImg = (Button) dialogView.findViewById(R.id.uploadImg);
			btnSubmit = (Button) dialogView.findViewById(R.id.submit);
			btnCancle = (Button) dialogView.findViewById(R.id.cancel);
			txtMessage = (EditText) dialogView.findViewById(R.id.txtMessage);
			uploadImageView = (ImageView) dialogView.findViewById(R.id.imageView2);
			txtMessage.setText(null);
			uploadImageView.setImageBitmap(null);
			
			btnUploadImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (NetworkCheck.check(ConChatActivity.this) != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ConChatActivity.this);
						// The third choice is offered only when a local image is already chosen;
						// its index 2 is handled as clear in onClickListener.
						if (UPLOADIMAGE_PARTH != null&& !"".equals(UPLOADIMAGE_PARTH)) {
							CharSequence[] items = { "相册", "拍照","清除图片" };
							builder.setTitle("选择图片")
									.setItems(items, onClickListener);
						} else {
							CharSequence[] items = { "相册", "拍照" };
							builder.setTitle("选择图片")
									.setItems(items, onClickListener);
						}
						builder.create().show();

					} else {
						Toast.makeText(ConChatActivity.this,R.string.c_nonet, 1500).show();
					}
				}
			});
			
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (NetworkCheck.check(ConChatActivity.this) != null) {
						message = txtMessage.getText().toString();
						// At least text or an uploaded image path is required; an image that was
						// picked but failed to upload counts as none.
						if (StringKit.isBlank(message) && StringKit.isBlank(serverUploadImgPath)) {
							Toast.makeText(ConChatActivity.this, "留言信息或图片不能为空!", 1500).show();
						} else {
							submitPd.show();
							new Thread(new Runnable() {
								public void run() {
									// The thread posts message and picture as form fields and
									// always sends message 4, with responseInfo null on failure,
									// so case 4 always dismisses the progress dialog.
									submitUrl = "http://www.chatserver.example/api/my/message/save" + "?con_id=" + conId + "&account_id=" + sessionKey + "&" + DoctorPublic.URLSTR + clientId;
									
									map.clear();
									map.put("message", message);
									map.put("picture", serverUploadImgPath);
									try {
										responseInfo = ServerClient.excuteHttpUrl("post", submitUrl,map,null,null);
										handler.sendEmptyMessage(4);
									} catch (Exception e) {
										e.printStackTrace();
										responseInfo = null;//提交失败
										handler.sendEmptyMessage(4);
									}
								}
							}).start();
						}
					} else {
						Toast.makeText(ConChatActivity.this, R.string.c_nonet, 1500).show();
					}
				}
			});
			
			btnCancle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();// 该对话框消失
				}
			});
		}
		
		return dialog;
	}
	/**
	 * 图片点击事件
	 */
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The indexes follow the item order of the picker: 0 gallery, 1 camera, 2 clear.
			if (which == 0) {//相册
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.addCategory(Intent.CATEGORY_OPENABLE);
				getImage.setType("image/*");
				startActivityForResult(Intent.createChooser(getImage,
						"Select Picture"), SELECT_IMAGE);
			} else if (which == 1) {//拍照
				Intent getImageByCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(getImageByCamera, CAMERAMAN_IMAGE);
			} else if (which == 2) {//清除
				uploadImageView.setImageBitmap(null);
				UPLOADIMAGE_PARTH = "";
				serverUploadImgPath = "";
			}
		}
	};

	protected void onDestroy() {
		// Set before super.onDestroy so the poll thread exits on its next check.
		destroyed = true;//停止定时查询新消息
		destoryImage();
		super.onDestroy();
	}

	
	/**
	 * 清除图片资源
	 */
	private void destoryImage() {
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On resume the list is redrawn only once an adapter exists.
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
			listview.invalidateViews();//刷新Listview
			listview.requestFocusFromTouch();//重新获取焦点
		}
		//友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);
	}

	/**
	 * 手机横竖屏切换
	 */
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

	}

	/**
	 * Each page is a prebuilt view from mListViews: instantiateItem adds the view for a position
	 * to the pager and returns it as the page key, isViewFromObject compares by identity, and
	 * destroyItem removes the view again.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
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
}
