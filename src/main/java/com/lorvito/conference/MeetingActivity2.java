/*
 * Shows a horizontal strip of tab labels above a ViewPager whose pages are the windows of embedded
 * child activities: a fixed recommended page first, then one page per selected meeting category.
 * The selected category ids and names come from two semicolon-separated cache files; when none are
 * stored, up to five subcategories from the cached subcategory JSON are taken and written back.
 * Tapping a tab and swiping a page both go through the same highlight logic, and swiping also
 * scrolls the strip. The more-categories button opens MeetingCategoryActivity, and its BACK_CODE
 * result makes this screen rebuild its tabs and pages from the cache.
 */
package com.lorvito.conference;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvito.conference.info.MeetingCategoryInfo;
import com.lorvito.conference.json.MeetingCategoryJson;
import com.lorvito.conference.layout.MyView;
import com.lorvito.conference.layout.MyView.OnScrollListener;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MeetingActivity2 extends ActivityGroup {
	public static final int BACK_CODE = 200;
	private MyView myView;
	private ViewPager mPager;
	private LinearLayout meetliner;
	private List<TextView> meetTextViews;
	/**
	 * Pager pages in tab order; index i here is the page for the tab at index i in meetTextViews.
	 */
	private List<View> listViews = new ArrayList<View>();
	private ImageView morecategory;
	private View recommandView;
	private ViewGroup.LayoutParams params = null;
	private int widthPixel;
	/**
	 * Static, so the selection lists are shared by every instance of this screen; ids and names
	 * must stay the same length because initTextView reads the name at each id's index.
	 */
	private static List<String> selectedCategory = new ArrayList<String>();
	private static List<String> selectedCategoryName = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetin_activity2);
		// Requires the stored screen width to be an integer string; Integer.parseInt throws on
		// null or non-numeric text.
		widthPixel=Integer.parseInt(SharedPrefUtil.getSharedPrefData(this, DoctorPublic.PHONE_PIXEL_WIDTH,null));
		// Order matters: getView must build meetliner and recommandView before initTextView uses
		// them, and initViewPager must set mPager before setback calls setCurrentItem on it.
		getView();
		initTextView();
		initViewPager();
		setback(1);
	}

	private void getView() {
		meetTextViews = new ArrayList<TextView>();
		myView = (MyView) findViewById(R.id.myView);
		meetliner = (LinearLayout) findViewById(R.id.meetliner);
		morecategory = (ImageView) findViewById(R.id.morecategory);
		morecategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeetingActivity2.this,MeetingCategoryActivity.class);
				startActivityForResult(intent,BACK_CODE);
			}
		});
		myView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll() {
			}
			@Override
			public void onRight() {
			}
			@Override
			public void onLeft() {
			}
		});
		// The recommended page is started once here and its window reused on every later tab
		// rebuild.
		recommandView = getLocalActivityManager().startActivity("0",
				new Intent(this, MeetingRecommandActivity.class)
						.putExtra("intent_url", "/api/con/top")
						.putExtra("intent_code", "recommand")
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
	}
	
	/**
	 * Only the result code is checked; MeetingCategoryActivity returns BACK_CODE from both its
	 * back button and back key.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(BACK_CODE == resultCode) {
			// Closes the category screen through its static instance, then rebuilds tabs and
			// pages, scrolls the strip to its start and selects the first tab.
			MeetingCategoryActivity.instance.finish();
			initTextView();
			initViewPager();
			myView.smoothScrollTo(0, 0);
			setback(1);
		}
	}

	private void initTextView() {
		getSelectedCategoryInfo();
		params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Everything is cleared first so a rebuild after a category change holds no tabs or pages
		// left over from the previous selection.
		meetliner.removeAllViews();
		listViews.clear();
		meetTextViews.clear();
		if (mPager != null) {
			mPager.removeAllViews();
		}
		TextView recommand = setTextView("推荐");
		meetliner.addView(recommand, 0, params);
		meetTextViews.add(recommand);
		listViews.add(recommandView);
		for(int i = 0; i<selectedCategory.size(); i++){
			String id = selectedCategory.get(i);
			String name = selectedCategoryName.get(i);
			TextView sort = setTextView(name);
			meetliner.addView(sort, i + 1, params);
			meetTextViews.add(sort);
			// Child activity ids run "1" to "n", matching the page position of each category tab;
			// id and cat_id both carry the category id.
			View view = getLocalActivityManager().startActivity((i + 1) + "",
					new Intent(this, MeetingOptionActivity.class)
							.putExtra("intent_url", "/api/con/list")
							.putExtra("intent_code", id)
							.putExtra("cat_id", id)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
			listViews.add(view);
		}
		optionListener(meetTextViews);
	}
	
	private TextView setTextView(String content) {
		TextView sort = new TextView(this);
		sort.setText(content);
		sort.setTextSize(18);
		sort.setTextColor(Color.BLACK);
		sort.setPadding(12, 2, 12, 2);
		return sort;
	}

	/**
	 * Wires each tab so that a tap on the tab at index i selects page i.
	 */
	public void optionListener(List<TextView> textList) {
		for (int i = 0; i < textList.size(); i++) {
			setsortlistener(i);
		}
	}

	private void setsortlistener(int i) {
		meetTextViews.get(i).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setback(i + 1);
			}
		});
	}

	/**
	 * tagint is 1-based: setback(3) highlights the tab at index 2 and shows page 2.
	 */
	private void setback(int tagint) {
		for (int i = 0; i < meetTextViews.size(); i++) {
			TextView t = meetTextViews.get(i);
			if (tagint == i + 1) {
				setSelectedTextView(t);
			} else {
				setNoSelectedTextView(t);
			}
		}
		mPager.setCurrentItem(tagint - 1);
	}

	private void setSelectedTextView(TextView t) {
		t.setBackgroundResource(R.drawable.menu_selected_focusbg);	
		t.setTextColor(getResources().getColor(R.color.sblue));
	}
	private void setNoSelectedTextView(TextView t) {
		t.setBackgroundResource(R.drawable.menu_subscribes_focusbg);
		t.setTextColor(Color.BLACK);
	}
	public class MyOnClickListener implements OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			index = i;
		}
		/**
		 * Same 1-based mapping as setsortlistener: an index of 0 selects the first tab.
		 */
		public void onClick(View v) {
			setback(index + 1);
		}
	};

	/**
	 * Fills the static id and name lists in display order from the cache, falling back to the
	 * first subcategories when nothing is stored.
	 */
	private void getSelectedCategoryInfo(){
		String selectedCateCache = ConfigCache.getConfigCache("selectedconcategory.txt");
		String selectedCateNameCache = ConfigCache.getConfigCache("selectedconcategoryname.txt");
		if(StringKit.isNotBlank(selectedCateCache)){
			// "a;b;c;" splits to [a, b, c] because String.split drops trailing empty strings, and
			// the reverse gives display order [c, b, a].
			selectedCategory = new ArrayList<String>(Arrays.asList(selectedCateCache.split(";")));
			Collections.reverse(selectedCategory);
		}else{
			selectedCategory.clear();
		}
		if(StringKit.isNotBlank(selectedCateNameCache)){
			selectedCategoryName = new ArrayList<String>(Arrays.asList(selectedCateNameCache.split(";")));
			Collections.reverse(selectedCategoryName);
		}else{
			selectedCategoryName.clear();
		}
		// Runs when the cache was blank or held no ids; subcategories come from the separate
		// consubcategory.txt cache.
		if(selectedCategory==null || selectedCategory.size()==0){
			int index = 0;
			String selectedCateTemp = "";
			String selectedCateNameTemp = "";
			String subcategoryCache = ConfigCache.getConfigCache("consubcategory.txt");
			List<MeetingCategoryInfo> twoMeetingCategoryList = MeetingCategoryJson.getJson(subcategoryCache);
			for(MeetingCategoryInfo mci : twoMeetingCategoryList){
				// Caps the default selection at five categories.
				if(index>=5){
					break;
				}
				selectedCateTemp = selectedCateTemp + mci.getId() +";";
				selectedCateNameTemp = selectedCateNameTemp + mci.getName() +";";
				selectedCategory.add(mci.getId());
				selectedCategoryName.add(mci.getName());
				index += 1;
			}
			// The files are written in list order while the lists are reversed here, so a later
			// read (split then reverse) yields this same order again.
			Collections.reverse(selectedCategory);
			Collections.reverse(selectedCategoryName);
			try{
				ConfigCache.setConfigCache(selectedCateTemp, "selectedconcategory.txt");
				ConfigCache.setConfigCache(selectedCateNameTemp, "selectedconcategoryname.txt");
			}catch(Exception e){
				// A failed write is only logged; the in-memory selection is still used for this
				// rebuild.
				e.printStackTrace();
			}
		}
	}
	
	public class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {
			TextView t;
			int offset = 0;
			// screenLength is the average tab width, strip width divided by tab count; there is
			// always at least the recommended tab, so the count is never zero.
			int meetLinerLength = meetliner.getWidth();
			int screenLength = meetLinerLength/meetTextViews.size();
			for(int i = 0;i<meetTextViews.size();i++){
				t = meetTextViews.get(i);
				if(arg0 == i){
					setSelectedTextView(t);
					// Offset is one tab width short of the selected tab's left edge, so page 0
					// gives a negative offset and no scroll.
					offset = screenLength*(i-1);
				}else{
					setNoSelectedTextView(t);
				}
			}
			// Example: strip 1200, six tabs gives 200 each; page 4 gives offset 600; screen width
			// 1080 gives a threshold of 400, so the strip scrolls to 200. Below the threshold the
			// strip is left where it is.
			if(offset>widthPixel/2-140){
				myView.smoothScrollTo(offset-(widthPixel/2-140), 0);
			}
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageScrollStateChanged(int arg0) {}
	}

	PagerAdapter mPagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are identified by the view itself, since instantiateItem returns the page view
			// as its key.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).removeView(listViews.get(position));
			((ViewPager) container).addView(listViews.get(position), 0);
			return listViews.get(position);
		}

		@Override
		public void finishUpdate(View arg0) {}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {}
	};

	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library can track the session of this screen.
		MobclickAgent.onResume(this);
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
