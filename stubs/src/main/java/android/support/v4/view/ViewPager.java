// Stand-in for the Android support library's android.support.v4.view.ViewPager: a plain
// ViewGroup that shows the current page of its PagerAdapter at its full size. Pages within the
// offscreen limit on either side are kept in the pager, hidden; pages further off are given back
// to the adapter. A horizontal drag turns to the next or previous page (no sliding animation);
// setCurrentItem turns programmatically. Each change of page is reported to the
// OnPageChangeListener. Pages are put in on the next measure pass, as fragment pages need the
// pager to be in the window and must not be added during another fragment transaction.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {

	public interface OnPageChangeListener {

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter adapter;
	private OnPageChangeListener pageChangeListener;
	private int currentItem;
	private int offscreenPageLimit = 1;
	private boolean populateNeeded;

	// pages given out by the adapter, by position
	private final SparseArray<Object> items = new SparseArray<Object>();

	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null) {
			for (int i = 0; i < items.size(); i++) {
				this.adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
			}
			this.adapter.finishUpdate(this);
			items.clear();
		}
		this.adapter = adapter;
		currentItem = 0;
		schedulePopulate();
	}

	public void setOffscreenPageLimit(int limit) {
		offscreenPageLimit = Math.max(1, limit);
		schedulePopulate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setCurrentItem(int item) {
		if (adapter == null || adapter.getCount() <= 0) {
			return;
		}
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		if (item == currentItem) {
			return;
		}
		currentItem = item;
		schedulePopulate();
		// This stub never calls onPageScrollStateChanged, whereas the library reports the
		// dragging, settling and idle states.
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(item);
			pageChangeListener.onPageScrolled(item, 0f, 0);
		}
	}

	private void schedulePopulate() {
		populateNeeded = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Brings the adapter's pages in line with the current item: destroys pages beyond the
	 * offscreen limit, instantiates missing ones within it, and shows only the current one.
	 */
	private void populate() {
		populateNeeded = false;
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		int first = Math.max(0, currentItem - offscreenPageLimit);
		int last = Math.min(count - 1, currentItem + offscreenPageLimit);

		for (int i = items.size() - 1; i >= 0; i--) {
			int position = items.keyAt(i);
			if (position < first || position > last) {
				adapter.destroyItem(this, position, items.valueAt(i));
				items.removeAt(i);
			}
		}
		for (int position = first; position <= last; position++) {
			if (items.get(position) == null) {
				items.put(position, adapter.instantiateItem(this, position));
			}
		}
		adapter.finishUpdate(this);

		Object current = items.get(currentItem);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			boolean shown = current != null && adapter.isViewFromObject(child, current);
			child.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (populateNeeded) {
			populate();
		}

		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

		// Unlike the library, whose height stays 0 under an unspecified spec, this stub takes the
		// tallest shown page's height.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// In a vertical scroller the shown page decides the height.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != View.GONE) {
					child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					height = Math.max(height, child.getMeasuredHeight());
				}
			}
		}

		setMeasuredDimension(width, height);

		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				startDragIfHorizontal(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				startDragIfHorizontal(ev);
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Dragging to the left shows the next page, to the right the previous one.
					setCurrentItem(ev.getX() < downX ? currentItem + 1 : currentItem - 1);
				}
				dragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return true;
	}

	private void startDragIfHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		if (!dragging && dx > touchSlop && dx > dy) {
			dragging = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}
}
