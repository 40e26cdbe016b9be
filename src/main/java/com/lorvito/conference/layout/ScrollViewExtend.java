package com.lorvito.conference.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动到底部的ScrollView
 */
public class ScrollViewExtend extends ScrollView {
	private OnScrollListener1 onScrollListener;

	public ScrollViewExtend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener1 onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null && getChildCount() > 0 && t + getHeight() >= getChildAt(0).getMeasuredHeight())
			onScrollListener.onBottom();
	}

	public interface OnScrollListener1 {
		void onBottom();
	}
}
