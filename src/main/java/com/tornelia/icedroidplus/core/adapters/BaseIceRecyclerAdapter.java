/*
 * Shared base for RecyclerView adapters with the same theme helper and premium toggling as the
 * list adapter base. notifyPremiumChanged runs its loop on the UI thread of the context, so the
 * context must be an Activity.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseIceRecyclerAdapter extends RecyclerView.Adapter
{
	protected Context context;
	
	protected List<View> premiumViews = new ArrayList<View>();
	protected IceThemeUtils mTheme = new IceThemeUtils();
	
	/**
	 * Allowed premium clears activation and hides each decoration; disallowed premium activates
	 * the view and shows the decoration at full opacity. Each registered view needs a
	 * menuItemPremiumDecoration child, or setAlpha is called on null.
	 */
	public void notifyPremiumChanged(final boolean isPremiumAllowed)
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				for(View v : premiumViews) {
					if(isPremiumAllowed) {
						v.setActivated(false);
						v.findViewById(R.id.menuItemPremiumDecoration).setAlpha(0.0f);
					} else {
						v.setActivated(true);
						v.findViewById(R.id.menuItemPremiumDecoration).setAlpha(1.0f);
					}
				}
			}
		});
	}
}
