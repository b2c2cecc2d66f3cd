/*
 * Handles taps on store menu list entries. onItemClick copies the menu times onto the chosen menu
 * and its sibling submenus, records the access, and then either shows a pay wall or calls
 * determineMenuAction. The pay wall is shown for premium menus the guest may not use.
 * determineMenuAction builds a StoreItemsFragment from the selected menu and the submenu list and
 * passes it, with a title, to the change-fragment listener. While this listener is disabled, it
 * instead shows a dialog whose clear-order button empties the shared cart, re-enables the listener
 * and retries.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreMenu;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemsFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

public class StoreMenuItemClickListener implements IMenuItemClickListener {
    public static final String TAG = "StoreMenuItemClickListener";
    private Context context;
    private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
    private List<GenericMenu> subMenus;
    private List<StoreMenuTime> times;
    private View view;
    private String parent;
    /**
     * When false, determineMenuAction shows the clear-order dialog instead of navigating; the
     * dialog's clear button sets it to true for the rest of this listener's life.
     */
    private boolean isEnabled = true;
    
    public StoreMenuItemClickListener(Context context, String menuName, List<GenericMenu> subMenus, List<StoreMenuTime> times, BaseIceFragment.ChangeFragmentListener changeFragmentListener, boolean isEnabled) {
        this.context = context;
        this.parent = menuName;
        this.subMenus = subMenus;
        this.changeFragmentListener = changeFragmentListener;
        this.isEnabled = isEnabled;
        this.times = times;
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.view = view;
        // Every adapter item must be a GenericMenu, or this cast throws ClassCastException.
        final GenericMenu selectedMenu = (GenericMenu) adapterView.getItemAtPosition(position);
        IceLogger.d(TAG, "clicked function: " + selectedMenu.systemFunction);
        // Times are copied only when the selected entry is a StoreMenu and times were given. Every
        // StoreMenu in subMenus then holds the same list, so the submenus passed to the fragment
        // carry the times too. subMenus must be non-null on this path.
        if(selectedMenu instanceof StoreMenu && times != null) {
            ((StoreMenu)selectedMenu).menuTimes = times;
            for (GenericMenu sM : subMenus) {
                if(sM instanceof StoreMenu) {
                    ((StoreMenu)sM).menuTimes = times;
                }
            }
        }
        
        // The access is recorded before the premium check, so taps that end at the pay wall are
        // recorded as well.
        ActivityAccess.recordActivity(GlobalSettings.getInstance().icsUrl, selectedMenu.title, selectedMenu.id, GuestUserInfo.getInstance().guestUserId);
        // A premium menu goes to the pay wall only if the guest is not allowed premium content;
        // every other menu goes straight to determineMenuAction.
        if(selectedMenu.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed())
            showPayWall(selectedMenu);
        else
            determineMenuAction(selectedMenu);

    }
    
    /**
     * shows the store items of the selected menu, or, when the menu is disabled, a dialog offering to clear the current order
     */
    public void determineMenuAction(final GenericMenu selectedMenu) {
        if (isEnabled) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("selectedMenu", selectedMenu);
            // The raw cast needs subMenus to be an ArrayList at runtime, or it throws
            // ClassCastException.
            arguments.putParcelableArrayList("menus", (ArrayList) subMenus);
            StoreItemsFragment storeItemsFragment = new StoreItemsFragment();
            storeItemsFragment.setArguments(arguments);
            if(times != null) {
                // The shared cart's current times are set first, so the getMenuTime call just
                // after reads them.
                StoreIceActivity.CART.currentMenuTimes = times;
                StoreMenuTime menu = StoreIceActivity.CART.getMenuTime();
                // A tablet with a menu time gets a title of the bold menu name plus its start and
                // end, e.g. "<b>Dinner</b> 5:00 PM - 9:00 PM". A phone, or a null menu time, gets
                // the plain name.
                if (Utility.isTabletDevice(context) && menu != null) {
                    StringBuilder sb = new StringBuilder().append("<b>").append(parent).append("</b> ")
                            .append(IceCalendarManager.printDateTimeForDisplay(menu.startTime, "h:mm a"))
                            .append(" - ")
                            .append(IceCalendarManager.printDateTimeForDisplay(menu.endTime, "h:mm a"));
                    navigateFragment(storeItemsFragment, sb.toString());
                } else {
                    navigateFragment(storeItemsFragment, parent);
                }
            } else if (Utility.isTabletDevice(context)) {
                StringBuilder sb = new StringBuilder().append("<b>").append(parent).append("</b>");
                navigateFragment(storeItemsFragment, sb.toString());
            } else {
                navigateFragment(storeItemsFragment, parent);
            }
        } else {
            final IceDialog iceDialog = new IceDialog(context);
            iceDialog.setMessage(IceDescriptions.get("stores", "menuUnavailableText"));
            iceDialog.setGrayButton(IceDescriptions.get("stores", "dismissLabel"));
            iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    iceDialog.dismiss();
                }
            });
            iceDialog.setRedButton(IceDescriptions.get("stores", "clearOrderLabel"));
            iceDialog.setRedButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the cart and setting isEnabled before calling determineMenuAction
                    // again makes the retry take the navigation branch with the same menu.
                    StoreIceActivity.CART.clearCart();
                    iceDialog.dismiss();
                    isEnabled = true;
                    determineMenuAction(selectedMenu);
                }
            });
            iceDialog.show();
        }
    }
    
    /**
     * <p>
     * instantiates the PayWallDialogFragment with the selected menu object and shows the fragment to the user
     * </p>
     *
     * @param menuItem the selected menu object
     */
    private void showPayWall(GenericMenu menuItem) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("menu", menuItem);
        PayWallDialogFragment dialog = new PayWallDialogFragment();
        dialog.setArguments(arguments);
        // The dialog receives this listener through setMenuListener; context must be an Activity
        // for the fragment manager cast below.
        dialog.setMenuListener(this);
        dialog.show(((Activity) context).getFragmentManager(), "PayWallDialogFragment");
    }
    
    
    /**
     * <p>
     * passes the fragment and its title to the change fragment listener, if one is set
     * </p>
     *
     * @param fragment the fragment to show
     */
    private void navigateFragment(BaseIceFragment fragment, String previousFragmentTitle) {
        // With no listener set, the fragment is built but never shown.
        if (changeFragmentListener != null) {
            changeFragmentListener.changeFragment(fragment, previousFragmentTitle, null, 3.0F);
        }
    }
}
