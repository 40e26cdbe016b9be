/*
 * Lets the user view and replace their avatar inside the tab host. On create, a worker thread
 * either fetches the account and loads its avatar when online, or reads an avatar URL cached on an
 * earlier online run. It then posts message 1 so the main thread shows the image. Camera and
 * gallery requests are started from the parent activity, so their results arrive through
 * onTabActivityResult, forwarded by the tab host. A new image is scaled to 300x300 and shown, and
 * when online another thread uploads it, saves the returned image path as the avatar and toasts
 * the server's message via message 2.
 */
package com.lorvito.conference;

import android.app.Activity;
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.info.Account;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.AnylysisUtil;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.ImageLoader;
import com.lorvito.conference.util.JsonUtil;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户头像
 * 
 */
public class UserPicActivity extends Activity implements
		OnTabActivityResultListener {
	private ImageView userpic;
	private TextView btnCamera, btnPhoto;
	/**
	 * Written by the loader thread and by result handling, read by the handler; recycled in
	 * onDestroy.
	 */
	private Bitmap photo;
	private Account account;

	/* 照相的RequestCode */
	private int CAMERAMAN_IMAGE = 100;

	/**
	 * Must differ from CAMERAMAN_IMAGE, since onTabActivityResult tells gallery and camera results
	 * apart only by the request code.
	 */
	private int SELECT_IMAGE = 110;

	/**
	 * Static, so it is computed once from the external storage root when the class loads; camera
	 * shots are saved here.
	 */
	private static String chatUploadPath = Environment
			.getExternalStorageDirectory().getPath() + "/conchat";

	/**
	 * Local file to upload; empty means nothing pending, because new File("") does not exist and
	 * uploadImg then skips the upload.
	 */
	private String UPLOADIMAGE_PARTH = "";

	private static String path;

	/**
	 * Text for the handler's message 2, set by the caller just before the message is sent.
	 */
	private String message = "";
	private String serverUploadImgPath = "";
	private String sessionKey;
	private String clientId;
	private ImageLoader imageLoader = new ImageLoader(this,
			R.drawable.morenimg, 5, 0);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userpic_activity);
		sessionKey = SharedPrefUtil.getSessionKey(this);
		clientId = SharedPrefUtil.getClientId(this);
		getView();
		// getView must run first because the handler's message 1 writes into userpic.
		getUserPic();

	}

	private void getUserPic() {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (NetworkCheck.check(UserPicActivity.this) != null) {
						String url = "http://www.conference.example/api/my/account/find?account_id="
								+ sessionKey;
						String values = ServerClient.excuteHttpUrl("get", url,
								null, null, null);
						account = JsonUtil.getJson(Account.class, values);
						if (account != null
								&& StringKit.isNotBlank(account.getAvatar())) {
							photo = imageLoader.getBitmap(account.getAvatar());
							// Stores the avatar URL in a file named per session key, which is what
							// the offline branch reads back.
							ConfigCache.setConfigCache(account.getAvatar(),
									"accountAvatar" + sessionKey + ".txt");
						}
					} else {
						String avatar = ConfigCache
								.getConfigCache("accountAvatar" + sessionKey
										+ ".txt");
						if (StringKit.isNotBlank(avatar)) {
							photo = imageLoader.getBitmap(avatar);
						}
					}
					// Sent even when photo stayed null; the handler checks. An exception skips it,
					// so nothing is shown.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 初始化view
	 */
	private void getView() {
		userpic = (ImageView) this.findViewById(R.id.userpic);
		btnCamera = (TextView) this.findViewById(R.id.btnCamera);
		btnPhoto = (TextView) this.findViewById(R.id.btnPhoto);
		btnCamera.setOnClickListener(cameraClickListener);
		btnPhoto.setOnClickListener(photoClickListener);
	}

	/**
	 * 使用照相机拍照获取图片
	 */
	private View.OnClickListener cameraClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent getImageByCamera = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Started from the parent so the result reaches the tab activity, which forwards it to
			// onTabActivityResult.
			getParent().startActivityForResult(getImageByCamera,
					CAMERAMAN_IMAGE);
		}
	};

	/**
	 * 从相册中获取图片
	 */
	private View.OnClickListener photoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
			getImage.addCategory(Intent.CATEGORY_OPENABLE);
			getImage.setType("image/*");
			getParent().startActivityForResult(
					Intent.createChooser(getImage, "Select Picture"),
					SELECT_IMAGE);
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (photo != null) {
					userpic.setImageBitmap(photo);
				}
				break;
			case 2:
				Toast.makeText(UserPicActivity.this, message,
						1500).show();
				break;
			}
		};
	};

	/**
	 * 显示对应照片
	 */
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests are told apart by code, and only an OK result loads a new photo.
		if (Activity.RESULT_OK == resultCode) {
			/* 取得相片 */
			if (requestCode == SELECT_IMAGE) {
				// checkImage also sets UPLOADIMAGE_PARTH when the picked file decodes.
				photo = checkImage(data);
			} else if (requestCode == CAMERAMAN_IMAGE) {
				/* 判断存储卡是否可以用，可用进行存储 */
				super.onActivityResult(requestCode, resultCode, data);
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"'IMG'_yyyy_MM_dd_HHmmss");
				// Gives a name such as IMG_yyyy_MM_dd_HHmmss.jpg, with the quoted IMG kept
				// literal; two shots in the same second share a name and the later one overwrites
				// the file.
				String imageName = dateFormat.format(date) + ".jpg";
				Bundle bundle = data.getExtras();
				// Without an output URI the camera returns only a small thumbnail in the "data"
				// extra, and that thumbnail is what gets saved and uploaded.
				photo = (Bitmap) bundle.get("data"); /*
													 * 获取相机返回的数据，并转换为图片格式
													 */
				String fileParth = saveCommentImage(imageName, photo);
				// saveCommentImage returns an empty string when storage is not mounted or writing
				// fails; the previous upload path is then kept.
				if (fileParth != null && !fileParth.equals("")) {
					UPLOADIMAGE_PARTH = fileParth;
					path = fileParth;
				}
			}
		}
		if (photo != null) {
			photo = convertBitmapPix(photo, 300, 300);
			userpic.setImageBitmap(photo);
			// Upload needs a network; otherwise the user only gets the message 2 toast.
			if (NetworkCheck.check(this) != null) {
				uploadImg();
			} else {
				message = "网络不给力!";
				handler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * 上传头像
	 */
	private void uploadImg() {
		new Thread(new Runnable() {
			public void run() {
				try {
					File myFile = new File(UPLOADIMAGE_PARTH);
					if (myFile.exists()) {
						String url = "http://www.conference.example/api/my/message/uploadImg?"
								+ DoctorPublic.URLSTR + clientId;
						// First request sends the file under the field name "photo"; the JSON
						// reply's msg_img is the server-side path used in the second request.
						String result = ServerClient.excuteHttpUrl("post", url,
								null, "photo", myFile);
						JSONObject jsonObjs = new JSONObject(result);
						serverUploadImgPath = jsonObjs.getString("msg_img");
						// Second request records that server path as the account avatar.
						String submitUrl = "http://www.conference.example/api/my/account/update?account_id="
								+ sessionKey + "&" + DoctorPublic.URLSTR
								+ clientId;
						Map<String, String> map = new HashMap<String, String>();
						map.put("avatar", serverUploadImgPath);
						String responseInfo = ServerClient.excuteHttpUrl("post",
								submitUrl, map, null, null);
						if (responseInfo != null && !responseInfo.equals("")) {
							JSONObject json = new JSONObject(responseInfo);
							message = json.getString("msg");
							String success = json.getString("success");
							// The server message is toasted whatever the outcome; the pending path
							// is cleared only on success, so after a failure the same file can be
							// sent again on the next upload.
							handler.sendEmptyMessage(2);
							if ("true".equals(success)) {
								UPLOADIMAGE_PARTH = "";
								serverUploadImgPath = "";
							}
						}
					}
				} catch (Exception e) {
					// Any failure, such as a reply that is not JSON, ends the upload with no
					// toast.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 保存图片
	 */
	public static String saveCommentImage(String name, Bitmap bitmap) {
		// Stays empty unless the write completes, so callers test for an empty string.
		String parth = "";
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File savePath = new File(chatUploadPath);
				if (!savePath.exists())
					savePath.mkdirs();
				// 先生成一个空的文件，再不断写入内容。
				String fileParth = chatUploadPath + "/" + name;
				File myFile = new File(chatUploadPath, name);
				if (!myFile.exists()) {
					myFile.createNewFile();
				}
				// 将图片写入文件
				FileOutputStream fOut = new FileOutputStream(myFile);
				// Full-quality JPEG; FileOutputStream truncates an existing file of the same name.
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
	 * 获取选中的图片
	 */
	private Bitmap checkImage(Intent data) {
		Bitmap bitmap = null;
		Cursor cursor = null;
		try {
			Uri originalUri = data.getData(); /*
											 * 获得图片的URI地址
											 */
			path = originalUri.toString();
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(originalUri, proj, null, null,
					null); /*
							 * 显示游标，这样就可以获取到图片路径
							 */
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(
						MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index); /* 取得真实的路径 */
				cursor.close();
			}
			// 转换成bitmap
			if (path.contains("file:///")) {
				path = Uri.parse(path).getPath();
			}
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				// Only an image that decodes becomes the upload source.
				UPLOADIMAGE_PARTH = path;
			}
		} catch (Exception e) {
			Log.e("checkImage", String.valueOf(e.getMessage()));
		} finally {
			// Covers an exception thrown between the query and the close in the try block.
			if (cursor != null) {
				cursor.close();
			}
		}
		return bitmap;
	}

	/**
	 * @Description: 改变照片大小
	 */
	public static Bitmap convertBitmapPix(Bitmap bitmap, int w, int h) {
		if (bitmap != null) {
			Bitmap newBitmap = null;
			try {
				int t_width = bitmap.getWidth();
				int t_height = bitmap.getHeight();
				// Scales each axis on its own, so the aspect ratio is not kept: 600x400 to 300x300
				// gives factors 0.5 and 0.75.
				float scaleWidh = ((float) w) / t_width;
				float scaleHeight = ((float) h) / t_height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidh, scaleHeight);
				newBitmap = Bitmap.createBitmap(bitmap, 0, 0, t_width, t_height,
						matrix, true);
			} catch (Exception e) {
				Log.e("convertBitmapPix", e.getMessage());
			} finally {
				// Returning from finally yields null whenever createBitmap threw, since newBitmap
				// is then still null.
				return newBitmap;
			}
		} else {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// 在退出Activity前清理照片资源
		destoryImage();
		super.onDestroy();
	}

	private void destoryImage() {
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
	}

	// 定义程序上次点击back键的时间
	private long exitTime = 0;

	// 捕捉返回键的方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Same double-press exit as the other tab screens: a second press within 2000 ms of
			// the first closes the app.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// 空间管理器回收activitys
				AnylysisUtil.closeApp(this);
				exitTime = 0;
				finish();
			}
			rs = true;
		} else {
			rs = super.onKeyDown(keyCode, event);
		}
		return rs;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause for analytics session timing.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
