/*
 * Downloads an update package in an AsyncTask, shows its progress in a custom notification, then
 * launches the package installer. onPreExecute builds the notification and attaches the up_item
 * RemoteViews. doInBackground streams params[1] into the app file named params[0] and refreshes
 * the same notification as the percentage grows. onPostExecute swaps in a finished or failed
 * notification and installs or deletes the file. The notification fields are shared across these
 * steps, so initNotification must run before setRemoteView and before any progress update.
 */
package com.lorvito.conference.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lorvito.conference.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Update extends AsyncTask<String, Integer, String> {
	/**
	 * Static, so every constructor call replaces the context that all instances use.
	 */
	public static  Context context;  
    private long length;  
    private long alreadyDown;  
    private final String error = "error";  
    private final String success = "success";  
    private int count = 0;  
    private int progress = 0;  
    private int downCountTime = 0;  
    /**
     * The notification is refreshed only on every tenth chunk read, which limits how often notify
     * is called.
     */
    private int pinlu = 10;  
    private String fileName;  
    private File apkFile;
    private int id = 0;
    private Notification notification;
    private NotificationManager notimanager;
    private PendingIntent pendiIntent;
    private RemoteViews remote;
    private Intent intent;
    
    public Update(Context context) {
    	super();
        Update.context = context;  
        alreadyDown = 0;  
        
    }
    
    @Override
    protected void onPreExecute() {
    	initNotification();
    	setRemoteView();
    	super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {  
        // params[0] is the target file name and params[1] the download URL.
        fileName = params[0];  
        System.out.println("fileName===>>>"+fileName);
        // 下载到应用自己的文件夹，别的应用改不了；安装程序可读  
        File tempFile = context.getFilesDir();  
        if(!tempFile.exists()){  
            tempFile.mkdirs();  
        }  
        // Same path that openFileOutput writes below; it is later deleted on failure or cancel, or
        // handed to the installer.
        apkFile = context.getFileStreamPath(fileName);  
        System.out.println("apkFile++++++>>>"+apkFile);
        try {  
            URL url = new URL(params[1]); 
            System.out.println("url======>>>"+url);
            try {  
                HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
                // getContentLength returns -1 when the server sends no length; the percentage then
                // stays 0.
                length = conn.getContentLength();  
                InputStream is = conn.getInputStream();  
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);  
                byte[] buf = new byte[1024];  
                conn.connect();  
                if(conn.getResponseCode() >= 400){  
                    Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();  
                }else{  
                    while(true){  
                        int numRead = is.read(buf);  
                        if(numRead == -1)  
                            break;  
                        downCountTime++;  
                        fos.write(buf, 0, numRead);  
                        alreadyDown += numRead;  
                        // Example: 51200 of 204800 bytes gives 51200*100/204800 = 25.
                        count = length > 0 ? (int) (alreadyDown * 100 / length) : 0; // 当前进度，长度未知时为0  
                        // progress advances even when this chunk is not a tenth one, so that
                        // percentage is not shown until a later, higher one lands on a tenth
                        // chunk.
                        if(count > progress){  
                        	if(downCountTime % pinlu == 0){  
                        		notification.contentView.setProgressBar(R.id.progressBar1, 100, count, false);
                        		notification.contentView.setTextViewText(R.id.text, "进度" + count + "%"); 
                            	notimanager.notify(id, notification);
                            }  
                            progress = count;  
                        }
                    }  
                }  
                conn.disconnect();  
                fos.close();  
                is.close();  
                return success;  
            } catch (IOException e1) {  
                e1.printStackTrace();  
            }  
        } catch (MalformedURLException e) {  
            e.printStackTrace();  
        }  
        return error;  
    }  
  
    // 更新通知栏进度  
    @Override  
    protected void onProgressUpdate(Integer... values) {  
    	// Draws the stored progress field rather than the values passed in.
    	notification.contentView.setProgressBar(R.id.progressBar1, 100, progress, false);
		notification.contentView.setTextViewText(R.id.text, "进度" + progress + "%"); 
    	notimanager.notify(id, notification);
        super.onProgressUpdate(values);  
      
    }  
    @Override  
    protected void onPostExecute(String result) {  
        super.onPostExecute(result);  
        // On error the partly written file is deleted before the failure notification and toast.
        if(result.equals(error)){  
            if(apkFile.exists()){  
                apkFile.delete();  
            }
            errorNoti();
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();  
        }  
        // On success the finished notification is shown first, then the file goes to the
        // installer.
        if(result.equals(success)){
        	finishNoti();
        	openFile(apkFile, context);  
        } 
    }  
    @Override  
    protected void onCancelled() {  
        super.onCancelled();  
        if(apkFile.exists()){  
            apkFile.delete();  
        }  
    }  
  
    /**
     * Clears the default preference file, including client id, open log id and location, then asks
     * the system to view the file as an Android package. NEW_TASK is added because the context may
     * not be an Activity.
     */
    public static void openFile(File file, Context context){ 
    	Log.e("OpenFile", file.getName());
    	Log.e("OpenFile", ""+file);
    	//清除缓存
		SharedPrefUtil.clearSharedPrefData(context);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    } 
    public void initNotification() {	
		// This first notification only supplies icon, ticker text and time to the Builder below,
		// which replaces it.
		notification = new Notification(android.R.drawable.stat_sys_download,"正在下载", System.currentTimeMillis());
		notimanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		//初始化一个安装单元内容为空
		intent = new Intent();
		// Wraps an empty Intent with request code 0, so tapping the notification targets no
		// particular screen.
		pendiIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = pendiIntent;
		notification = new Notification.Builder(context).setSmallIcon(notification.icon)
				.setTicker(notification.tickerText).setWhen(notification.when)
				.setContentTitle("下载").setContentText("下载更新文件").setContentIntent(pendiIntent).build();
		// Every notification uses id 0, so each notify replaces the one before.
		notimanager.notify(id, notification);
	}
	/**
	 * 设置自定义通知栏
	 */
	public void setRemoteView(){
		remote = new RemoteViews(context.getPackageName(),R.layout.up_item);
		// The custom layout supplies the progress bar and text that doInBackground and
		// onProgressUpdate update by view id.
		notification.contentView = remote;
		notification.contentView.setProgressBar(R.id.progressBar1,100,0, false);
		notification.contentView.setTextViewText(R.id.text, "进度0%"); 
		notification.contentView.setImageViewResource(R.id.img_download, android.R.drawable.stat_sys_download_done);
		notification.contentView.setTextViewText(R.id.text_fileName, "更新文件");
		
		notimanager.notify(id, notification);
	}
	/**
	 * 下载完成通知栏
	 */
	public void finishNoti(){
		//更改图标
		notification.icon= android.R.drawable.stat_sys_download_done;
		//设置下载完成通知栏
		notification = new Notification.Builder(context).setSmallIcon(notification.icon)
				.setTicker(notification.tickerText).setWhen(notification.when)
				.setContentTitle("下载完成").setContentText("完成了更新文件下载").build();
		// The rebuilt notification has no custom contentView, so the progress layout gives way to
		// plain title and text; the same empty pending intent is reattached.
		notification.contentIntent = pendiIntent;
		notimanager.notify(id, notification);
	}
	/**
	 * 报错提示通知栏
	 */
	public void errorNoti(){
		//更改图标
		notification.icon= android.R.drawable.stat_sys_warning;
		//设置下载失败通知栏
		notification = new Notification.Builder(context).setSmallIcon(notification.icon)
				.setTicker(notification.tickerText).setWhen(notification.when)
				.setContentTitle("下载失败").setContentText("请稍后再试").build();
		// As in finishNoti, the rebuilt notification drops the progress layout and reuses id 0,
		// replacing the download notification.
		notification.contentIntent = pendiIntent;
		notimanager.notify(id, notification);
	}
}
