// Stand-in for the Android support library's android.support.v13.app.FragmentStatePagerAdapter:
// a PagerAdapter whose pages are platform fragments (android.app.Fragment) from getItem. Each
// shown page's fragment is added through the FragmentManager into the ViewPager (which needs an
// id), and removed again when the pager lets the page go. Fragment state is not saved here.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// getItem is asked on every call here, unlike the library, which reuses the fragment it
		// already holds for a position.
		Fragment fragment = getItem(position);
		if (!fragment.isAdded()) {
			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			transaction.add(container.getId(), fragment);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.remove((Fragment) object);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			FragmentTransaction done = transaction;
			transaction = null;
			done.commitNowAllowingStateLoss();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
