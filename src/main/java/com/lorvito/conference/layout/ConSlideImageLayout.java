/*
 * Builds the views for a banner slideshow: one scaled image view per slide and a row of indicator
 * dots. Tapping an image opens the current slide's link. Screen width and density are read once in
 * the constructor to size every slide. setCircleImageLayout must create the dot array before any
 * dot is requested. The host must call setPageIndex on each page change, because every image's
 * click handler reads that shared index rather than its own slide.
 */
package com.lorvito.conference.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvito.conference.ConferenceActivity;
import com.lorvito.conference.R;
import com.lorvito.conference.info.MeetingRecommandImgInfo;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.ImageLoader;
import com.lorvito.conference.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class ConSlideImageLayout {
	private Activity activity = null;
	private ArrayList<ImageView> imageList = null;
	private ImageView[] imageViews = null;
	private ImageView imageView = null;
	private Context context;
	/**
	 * Slide data indexed by pageIndex on click, so it needs an entry for every page index the host
	 * sets.
	 */
	private List<MeetingRecommandImgInfo> listTitle;
	private int pageIndex = 0;
	private ImageLoader imageLoader;
	private int width;
	private int height;

	public ConSlideImageLayout(Activity activity, Context context,
			List<MeetingRecommandImgInfo> listTitle) {
		this.activity = activity;
		this.context = context;
		this.listTitle = listTitle;
		imageList = new ArrayList<ImageView>();
		imageLoader = new ImageLoader(this.context, R.drawable.morenimg, 5, 0);
		// Both values must already be in shared preferences: a missing width makes parseInt throw,
		// and a missing density makes parseFloat throw.
		this.width = Integer.parseInt(SharedPrefUtil.getSharedPrefData(context,
				DoctorPublic.PHONE_PIXEL_WIDTH, null));// 屏幕宽度
		float density = Float.parseFloat(SharedPrefUtil.getSharedPrefData(
				context, DoctorPublic.PHONE_PIXEL_DENSITY, null));// 设备像素密度
		// Converts 180dp to pixels with rounding; at density 2.0 this gives 360.5, which is cast
		// to 360.
		this.height = (int) (180 * density + 0.5f);// 高度为180dp
	}

	/**
	 * 加载幻灯的图片
	 * 
	 * @param imageUrl
	 *            幻灯图片的地址
	 * @return 加载幻灯图片的view
	 */
	public View getSlideImageLayout(String imageUrl) {

		LinearLayout imageLinerLayout = new LinearLayout(this.activity);
		LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		ImageView iv = new ImageView(this.activity);
		iv.setTag(imageUrl);
		if (imageUrl != null) {
			Bitmap b = imageLoader.loadImageFromCache(imageUrl);
			// On a cache miss the image is loaded into the cache first, then read back from it
			// before scaling to the slide size.
			if (b == null) {
				imageLoader.loadImageToCache(imageUrl);
				iv.setImageBitmap(ImageLoader.convertBitmapPix(
						imageLoader.loadImageFromCache(imageUrl),
						this.width, this.height));
			} else {
				iv.setImageBitmap(ImageLoader.convertBitmapPix(b,
						this.width, this.height));
			}
		}

		iv.setOnClickListener(new ImageOnClickListener());
		imageLinerLayout.addView(iv, imageLinerLayoutParames);
		imageList.add(iv);
		return imageLinerLayout;
	}

	/**
	 * 加载带边距的线性布局
	 * 
	 * @param view
	 *            需要设置边距的view
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @return view
	 */
	public View getLinearLayout(View view, int width, int height) {
		LinearLayout linerLayout = new LinearLayout(this.activity);
		LinearLayout.LayoutParams linerLayoutParames = new LinearLayout.LayoutParams(width, height, 1);
		// 5px padding on the left and right separates neighbouring views, and the weight of 1
		// shares the parent's free space equally.
		linerLayout.setPadding(5, 0, 5, 0);
		linerLayout.addView(view, linerLayoutParames);
		return linerLayout;
	}

	/**
	 * 初始化圆点
	 * 
	 * @param count
	 *            圆点的个数
	 */
	public void setCircleImageLayout(int count) {
		Log.d("id", "圆点个数--------" + count);
		// Must run before getCircleImageLayout, which stores into this array; positions must lie
		// in 0 to count-1.
		imageViews = new ImageView[count];
	}

	/**
	 * 加载下标点
	 * 
	 * @param position
	 *            当前下标
	 */
	public ImageView getCircleImageLayout(int position) {
		imageView = new ImageView(this.activity);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageViews[position] = imageView;
		// The first dot starts focused because the slideshow begins on page 0; the rest are drawn
		// normal.
		if (position == 0) {
			imageViews[position].setBackgroundResource(R.drawable.circle_focus);
		} else {
			imageViews[position]
					.setBackgroundResource(R.drawable.circle_normal);
		}
		return imageViews[position];
	}

	/**
	 * 当前page页
	 * 
	 * @param index
	 *            下标
	 */
	public void setPageIndex(int index) {
		// Not bounds checked, and onClick uses it to index listTitle, so it must stay below
		// listTitle.size().
		pageIndex = index;
	}

	private class ImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			Log.d("tag", "listTitle------" + listTitle.size());
			// Link type api opens a conference screen with the link as con_id, href opens the link
			// as a URL, and any other type does nothing.
			if (listTitle.get(pageIndex).getLink_type().equals("api")) {
				intent.setClass(context, ConferenceActivity.class);
				intent.putExtra("con_id", listTitle.get(pageIndex).getLink());
				context.startActivity(intent);
			} else if (listTitle.get(pageIndex).getLink_type()
					.equals("href")) {
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(listTitle.get(pageIndex)
						.getLink());
				intent.setData(content_url);
				context.startActivity(intent);
			}
		}
	}
}
