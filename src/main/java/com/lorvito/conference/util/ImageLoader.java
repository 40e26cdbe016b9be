/*
 * Loads images off the main thread with a disk cache and a thread pool owned by each instance.
 * DisplayImage shows the stub, then a pool thread calls getBitmap. getBitmap decodes the cached
 * file, or first downloads it through ServerClient.dealUrl. The bitmap comes back through a
 * handler on the main looper. The view takes it only if its tag still equals the url, so callers
 * must tag the view first, as ConchatDialogActivity does.
 */
package com.lorvito.conference.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lorvito.conference.ConChatActivity;
import com.lorvito.conference.net.ServerClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步加载图片类。
 * Images are kept on disk in DoctorPublic.SDFILE_IMG_PATH, one file per url, named by the url's
 * hash code.
 */
public class ImageLoader {
	private Context context;
	private int stubId;//默认图片
	private ThreadPoolExecutor pool;
	/**
	 * Bound to the main looper whatever thread builds the loader, so the posted view update always
	 * runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * threads: size of the pool that DisplayImage loads in. The last argument is not used.
	 */
	public ImageLoader(Context context, int stubId, int threads, int unused) {
		this.context = context;
		this.stubId = stubId;
		// The queue is unbounded, so the pool never grows past threads and extra requests wait in
		// order.
		pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Idle threads, core ones included, end after 30 seconds.
		pool.allowCoreThreadTimeOut(true);
	}

	private File cacheFile(String url) {
		return new File(DoctorPublic.SDFILE_IMG_PATH, String.valueOf(url.hashCode()));
	}

	/**
	 * 从缓存读取图片，没有时为null
	 */
	public Bitmap loadImageFromCache(String url) {
		File file = cacheFile(url);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * 下载图片到缓存
	 */
	public void loadImageToCache(String url) {
		File file = cacheFile(url);
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerClient.dealUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			out.close();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			// Deletes a partly written file, so a failed download leaves no cache entry and the
			// next request tries again.
			file.delete();
			e.printStackTrace();
		}
	}

	/**
	 * 缓存中的图片，没有时先下载
	 */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = loadImageFromCache(url);
		if (bitmap == null) {
			loadImageToCache(url);
			// Stays null when the download failed or the file does not decode.
			bitmap = loadImageFromCache(url);
		}
		return bitmap;
	}

	/**
	 * Shows the stub at once, then the image once loaded, if the view's tag still holds url.
	 * priority: priority of the loading thread (Thread.NORM_PRIORITY 5 to MAX_PRIORITY 10).
	 */
	public void DisplayImage(final String url, Context context, final ImageView imageView, final int priority) {
		imageView.setImageResource(stubId);
		pool.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setPriority(priority);
				final Bitmap bitmap = getBitmap(url);
				handler.post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	public static Bitmap convertBitmapPix(Bitmap bitmap, int newWidth, int newHeight) {
		return ConChatActivity.convertBitmapPix(bitmap, newWidth, newHeight);
	}
}
