// Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager: it
// only tells the stand-in RecyclerView which way to line up and scroll its items.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
	public static final int VERTICAL = LinearLayout.VERTICAL;

	final int orientation;
	final boolean reverseLayout;

	/**
	 * Unlike the library, this stub accepts an orientation other than HORIZONTAL or VERTICAL
	 * without throwing.
	 */
	public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		this.orientation = orientation;
		this.reverseLayout = reverseLayout;
	}
}
