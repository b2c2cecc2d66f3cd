// Stand-in for the Android support library's android.support.v4.view.PagerAdapter: what the
// stand-in ViewPager asks of its adapter. instantiateItem puts the page for a position into the
// pager and returns an object standing for it; destroyItem takes it out again; finishUpdate ends
// a round of such changes; isViewFromObject tells which of the pager's child views shows a page.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	public static final int POSITION_UNCHANGED = -1;
	public static final int POSITION_NONE = -2;

	public abstract int getCount();

	public abstract Object instantiateItem(ViewGroup container, int position);

	public abstract void destroyItem(ViewGroup container, int position, Object object);

	public void finishUpdate(ViewGroup container) {
	}

	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * Where the page for object now sits, or POSITION_NONE if it is gone. The stand-in ViewPager
	 * never moves pages, so this is not asked yet.
	 */
	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}
}
