/*
 * Makes a HorizontalScrollView step aside while disabled: it then neither intercepts, handles nor
 * reports scrolling for any touch, so the parent gets the whole gesture; when enabled, each
 * override returns the superclass answer.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/** A HorizontalScrollView that leaves all touches to its parent (the pager) while disabled. */
public class MyScrollView extends HorizontalScrollView
{
	public MyScrollView(Context c, AttributeSet a)
	{
		super(c, a);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		return isEnabled() && super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean canScrollHorizontally(int direction)
	{
		// Answering false while disabled also makes MyViewPager.canScroll treat this view as
		// unable to scroll, so a locked pager can take the swipe.
		return isEnabled() && super.canScrollHorizontally(direction);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		return isEnabled() && super.onTouchEvent(e);
	}
}
