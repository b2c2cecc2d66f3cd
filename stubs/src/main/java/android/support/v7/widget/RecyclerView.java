// Stand-in for the Android support library's android.support.v7.widget.RecyclerView: a plain
// FrameLayout that, once it has a LinearLayoutManager and an Adapter, creates and binds one
// ViewHolder per item (nothing is recycled) and lines the item views up in a LinearLayout inside
// a ScrollView or HorizontalScrollView, per the manager's orientation. setAdapter,
// setLayoutManager and the adapter's notifyDataSetChanged rebuild all items.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends FrameLayout {

	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Kept for the callers; every item is laid out anyway, so it changes nothing here.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		rebuild();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		rebuild();
	}

	void rebuild() {
		removeAllViews();
		if (adapter == null || !(layoutManager instanceof LinearLayoutManager)) {
			return;
		}
		LinearLayoutManager linear = (LinearLayoutManager) layoutManager;

		ViewGroup scroller;
		if (linear.orientation == LinearLayoutManager.HORIZONTAL) {
			scroller = new HorizontalScrollView(getContext());
		} else {
			scroller = new ScrollView(getContext());
		}
		LinearLayout items = new LinearLayout(getContext());
		items.setOrientation(linear.orientation);

		int count = adapter.getItemCount();
		for (int i = 0; i < count; i++) {
			// The view type is always 0 here, and the parent is the inner LinearLayout; the
			// library passes getItemViewType(position) and the RecyclerView itself.
			ViewHolder holder = adapter.onCreateViewHolder(items, 0);
			adapter.onBindViewHolder(holder, i);
			if (linear.reverseLayout) {
				items.addView(holder.itemView, 0);
			} else {
				items.addView(holder.itemView);
			}
		}

		scroller.addView(items);
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public abstract static class Adapter {

		RecyclerView recyclerView;

		public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(ViewHolder holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.rebuild();
			}
		}
	}

	public abstract static class ViewHolder {

		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager {
	}
}
