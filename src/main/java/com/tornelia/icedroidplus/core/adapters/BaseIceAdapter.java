/*
 * Shared base for list adapters, supplying a theme helper and a way to toggle premium styling on
 * registered row views. notifyPremiumChanged posts its work to the UI thread of the context, which
 * must be an Activity for the cast to succeed.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseIceAdapter extends BaseAdapter
{
	protected Context context;
	
	protected List<View> premiumViews = new ArrayList<View>();
	protected IceThemeUtils mTheme = new IceThemeUtils();
	
	/**
	 * When premium is allowed, each view is deactivated and its decoration hidden (alpha 0);
	 * otherwise the view is activated and the decoration fully shown. Every view in premiumViews
	 * must contain menuItemPremiumDecoration, or findViewById returns null and setAlpha throws.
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
