package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import com.cyratia.share1.ant.AntSensorSearch;
import java.util.ArrayList;
import java.util.List;

/** A small pager: shows the current item filling the pager, keeps its two neighbours attached, and
 * moves one item on a horizontal swipe while locked. */
public class MyViewPager extends ViewGroup
{
	/** Page source. getView may return the same View for several positions (wrapping pages). */
	public abstract static class Adapter
	{
		/**
		 * This is set by setAdapter; until then notifyDataSetChanged does nothing.
		 */
		MyViewPager pager;

		public abstract int getCount();

		public abstract View getView(int position);

		public void notifyDataSetChanged()
		{
			if (pager != null) pager.populate();
		}
	}

	public interface OnPageChangeListener
	{
		void onPageSelected(int position);
	}

	// set by lockPager (the pages locked into the pager: swipes move them), cleared by unlockPager
	// ("Pager locked." for the user: swipes are ignored, the page keeps the gesture)
	public boolean locked;
	public AntSensorSearch antSensorSearch;
	Adapter adapter;
	int current;
	// previous, current and next page view, null where there is none
	View[] shown = new View[3];
	final List<OnPageChangeListener> listeners = new ArrayList<>();
	final int slop;
	float downX, downY;
	boolean dragging;

	public MyViewPager(Context c, AttributeSet a)
	{
		super(c, a);
		// Movement below the touch slop still counts as a tap, not a drag.
		slop = ViewConfiguration.get(c).getScaledTouchSlop();
	}

	public void setAdapter(Adapter a)
	{
		adapter = a;
		a.pager = this;
		current = 0;
		populate();
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	// Only the direct neighbours are kept attached, whatever the limit.
	public void setOffscreenPageLimit(int limit)
	{
	}

	public void addOnPageChangeListener(OnPageChangeListener l)
	{
		listeners.add(l);
	}

	public void clearOnPageChangeListeners()
	{
		listeners.clear();
	}

	public int getCurrentItem()
	{
		return current;
	}

	// The change is immediate; smoothScroll is accepted for the ViewPager call shape.
	public void setCurrentItem(int item, boolean smoothScroll)
	{
		current = item;
		populate();
		// Iterating over a copy lets a listener add or remove listeners during the callback.
		for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(current);
	}

	void populate()
	{
		int n = adapter == null ? 0 : adapter.getCount();
		// This clamps current into 0..n-1. With n = 0 it becomes 0, since max(0, min(current, -1))
		// = 0.
		current = Math.max(0, Math.min(current, n - 1));
		View[] s = new View[3];
		if (n > 0) s[1] = adapter.getView(current);
		if (current > 0) s[0] = adapter.getView(current - 1);
		// A neighbour that is the same View as another slot is dropped, because a View can have
		// only one parent and must not be laid out twice.
		if (s[0] == s[1]) s[0] = null;
		if (current + 1 < n) s[2] = adapter.getView(current + 1);
		if (s[2] == s[1] || s[2] == s[0]) s[2] = null;
		// Going backwards keeps removeViewAt from shifting indexes still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View v = getChildAt(i);
			if (v != s[0] && v != s[1] && v != s[2]) removeViewAt(i);
		}
		for (View v : s) {
			if (v == null || v.getParent() == this) continue;
			// addView throws for a view that still has a parent, so the view is detached from its
			// old parent first.
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
			addView(v);
		}
		shown = s;
		// This clears any drag offset left from a swipe.
		scrollTo(0, 0);
		requestLayout();
	}

	@Override
	protected void onMeasure(int ws, int hs)
	{
		int w = getDefaultSize(getSuggestedMinimumWidth(), ws), h = getDefaultSize(getSuggestedMinimumHeight(), hs);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l;
		for (int k = 0; k < 3; k++)
			if (shown[k] != null) shown[k].layout((k - 1) * w, 0, k * w, b - t);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		// While unlocked, every touch stays with the page.
		if (!locked) return false;
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
			dragging = false;
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = e.getX() - downX;
			// a child that can still scroll that way (a wide chart) keeps the gesture
			dragging = Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - downY)
					&& !(shown[1] != null && canScroll(shown[1], dx < 0 ? 1 : -1, (int) e.getX(), (int) e.getY()));
		}
		// Once this returns true, the rest of the gesture goes to onTouchEvent.
		return dragging;
	}

	static boolean canScroll(View v, int dir, int x, int y)
	{
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View c = g.getChildAt(i);
				// The point is converted into the child's coordinates, including the group's own
				// scroll, and the topmost child is tried first.
				int cx = x + g.getScrollX() - c.getLeft(), cy = y + g.getScrollY() - c.getTop();
				if (cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight() && canScroll(c, dir, cx, cy)) return true;
			}
		}
		return v.canScrollHorizontally(dir);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (!locked || adapter == null) return false;
		float dx = e.getX() - downX;
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = e.getX();
				downY = e.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// The |= keeps dragging true once the slop has been passed.
				dragging |= Math.abs(dx) > slop;
				// The scroll runs opposite to the finger: dx = -200 gives scrollX 200, revealing
				// the next page.
				int sx = dragging ? (int) -dx : 0;
				// There is no scrolling past the first or last page.
				if (sx < 0 && shown[0] == null || sx > 0 && shown[2] == null) sx = 0;
				scrollTo(sx, 0);
				break;
			case MotionEvent.ACTION_UP:
				// a quarter of the width, or a fling faster than 0.5 px/ms, moves one item
				int t = current;
				// The +1 avoids a division by zero when up and down share a time. Example: 300 px
				// in 400 ms is about 0.75 px/ms, which moves one page.
				if (dragging && (Math.abs(dx) > getWidth() / 4f || Math.abs(dx) / (e.getEventTime() - e.getDownTime() + 1) > 0.5f))
					t += dx < 0 ? 1 : -1;
				dragging = false;
				scrollTo(0, 0);
				// setCurrentItem also notifies the listeners.
				if (t != current && t >= 0 && t < adapter.getCount()) setCurrentItem(t, true);
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				scrollTo(0, 0);
		}
		return true;
	}
}
