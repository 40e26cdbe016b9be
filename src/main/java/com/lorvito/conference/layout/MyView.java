/*
 * Reports scrolling of a horizontal view to at most one listener. onScroll fires on every change
 * of offset. Then onLeft fires at offset 0, or onRight fires when the offset plus the view width
 * reaches the first child's measured width.
 */
package com.lorvito.conference.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动条: tells its listener of every scroll, and when the right end or the left edge is reached.
 */
public class MyView extends HorizontalScrollView {
	private OnScrollListener onScrollListener;

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null)
			return;
		onScrollListener.onScroll();
		// Left is tested first. With a child 1000 wide and a view 480 wide, offset 520 gives 520 +
		// 480 = 1000 and calls onRight.
		if (l == 0)
			onScrollListener.onLeft();
		else if (getChildCount() > 0 && l + getWidth() >= getChildAt(0).getMeasuredWidth())
			onScrollListener.onRight();
	}

	public interface OnScrollListener {
		void onScroll();

		void onRight();

		void onLeft();
	}
}
