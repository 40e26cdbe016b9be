/*
 * Measures its child with an AT_MOST height bound instead of leaving it unbounded. After every
 * scroll change it calls onBottom while the visible bottom is at or past the child's measured
 * height.
 */
package com.lorvito.conference.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 可监听滚动到底部的ScrollView
 */
public class ScrollViewExtend extends ScrollView {
	private OnScrollListener onScrollListener;

	public ScrollViewExtend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	/**
	 * Measures the content at most as tall as it wants rather than unbounded, so that a list in it
	 * shows all its rows and a scroll reaches the list's end.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		child.measure(getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight()
				+ lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fires on each change while at the end, not once. With a child 2000 tall and a view 800
		// tall, every t from 1200 on calls onBottom.
		if (onScrollListener != null && getChildCount() > 0 && t + getHeight() >= getChildAt(0).getMeasuredHeight())
			onScrollListener.onBottom();
	}

	public interface OnScrollListener {
		void onBottom();
	}
}
