/*
 * Click handler that opens a store item's detail dialog. On each click it puts the item, its top
 * menu name as the title and the upsell flag into a Bundle. It then shows a new
 * StoreItemDetailDialogFragment through the activity's fragment manager.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

public class StoreItemAddListener implements View.OnClickListener {
    public static final String TAG = "StoreItemAddListener";
    private StoreItem item;
    private Activity activityContext; //this is here so that we can create a dialog
    private boolean isUpSell;
    public StoreItemAddListener(Context context, StoreItem item, boolean isUpSell) {
        // The context must be an Activity, or this cast throws ClassCastException; its fragment
        // manager is needed later to show the dialog.
        this.activityContext = (Activity) context;
        this.item = item;
        this.isUpSell = isUpSell;
    }
    
    @Override
    public void onClick(View view) {
        IceLogger.d(TAG, "clicked: " + item.name);
        Bundle arguments = new Bundle();
        arguments.putParcelable("item", item);
        arguments.putString("title", item.topMenuName);
        arguments.putBoolean("upsell", isUpSell);
        StoreItemDetailDialogFragment dialog = new StoreItemDetailDialogFragment();
        dialog.setArguments(arguments);
        dialog.show(activityContext.getFragmentManager(), "StoreItemDetailDialogFragment");
    }
}
