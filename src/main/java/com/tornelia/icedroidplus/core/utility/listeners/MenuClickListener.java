/*
 * Turns a click on a configured menu item into the screen, dialog or app that the item stands for.
 * onClick passes the click to ActivityAccess.recordActivity. It then sends a premium item the
 * guest may not use to a pay-wall dialog, and otherwise calls checkMenu. checkMenu shows a pin
 * dialog for an item that needs a pin, and only after a submitted pin does it call
 * determineMenuAction. determineMenuAction chooses among starting an activity, showing a dialog
 * fragment, or handing a new fragment to the ChangeFragmentListener. It chooses by the item's
 * systemFunction and by the parentFunction given at construction.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.PassBoardingInfo;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.CommentCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.FlightStatsFragment;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.fragments.RequestDialogFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each instance is bound to one menu item and its parent function. The context must be an
 * Activity, because dialogs, fragment managers and transitions all cast it.
 */
public class MenuClickListener implements IMenuClickListener
{
	public static final String TAG = "MenuClickListener";
	
	private Context context;
	/**
	 * Compared case-insensitively to choose branches. It must be non-null whenever a click gets
	 * past the Information Page test in determineMenuAction.
	 */
	private String parentFunction;
	private GenericMenu menu;
	private Bitmap currentVisibleBitmap;
	
	/**
	 * May be null, and then the fragment navigation branches do nothing.
	 */
	private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
	
	public MenuClickListener (Context activityContext, String parentFunction, BaseIceFragment.ChangeFragmentListener changeFragmentListener, GenericMenu menu) 
	{
		context = activityContext;
		this.parentFunction = parentFunction;
		this.changeFragmentListener = changeFragmentListener;
		this.menu = menu;
	}

	@Override
	public void onClick(View v)
	{
		IceLogger.d(TAG, "clicked function: " + menu.systemFunction);
		IceLogger.d(TAG, "parent function: " + parentFunction);
		// Recording happens on every click, before the premium and pin checks, so clicks that stop
		// at the pay wall or at an unsubmitted pin are recorded too.
		ActivityAccess.recordActivity(GlobalSettings.getInstance().icsUrl, menu.title, menu.id, GuestUserInfo.getInstance().guestUserId);
		// The pay wall appears only when both hold: the item is premium and the guest is not
		// allowed premium content.
		if (menu.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed())
			showPayWall(menu);
		else
			checkMenu(menu);
	}
	
	private void checkMenu(final GenericMenu menu)
	{
		if (menu.requiresPin())
		{
			// create a dialog with a pin
			Bundle bundle = new Bundle();
			// The dialog receives the item's expected pin under the "pin" key.
			bundle.putString("pin", menu.pin);
			
			final PinDialogFragment pinFragment = new PinDialogFragment ();
			pinFragment.setArguments(bundle);
			// The action runs from the dismiss callback, so nothing happens while the dialog is
			// open. Dismissing it without submitting ends the click with no action.
			pinFragment.setOnIceDialogDismissListener(new BaseIceDialogFragment.OnIceDialogDismissListener()
			{
				@Override
				public void onDismiss()
				{
					// The action runs when the pin dialog is dismissed after a matching pin.
					if (pinFragment.isPinSubmitted())
						determineMenuAction(menu);
				}
			});
			
			showDialog(pinFragment, "PinDialogFragment");
		}
		else // don't require pin
			determineMenuAction(menu);
	}

	@Override
	public void determineMenuAction(GenericMenu menu)
	{
		// Every branch sits inside this check, so on a device that Utility.isTabletDevice rejects,
		// the method returns without doing anything.
		if (Utility.isTabletDevice(context)) // if the app is running on tablets
		{
			// Link, Links Menu, Video and Information Page are tested before the parent-specific
			// blocks. Comment Card and Custom Miscellaneous are reached only when the parent is
			// not Housekeeping, Transportation or Dining. A Comment Card under Housekeeping, for
			// example, ends in showRequest.
			if (menu.systemFunction.equalsIgnoreCase("Link"))
			{
				// The link is first treated as a package name, and an installed package is
				// launched directly.
				if (Utility.doesPackageExistOnDevice(menu.link, context))
				{
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(menu.link);
					
					// A null here means the package has no launch entry. Nothing opens, and the
					// URL handling below is not tried.
					if (intent != null)
					{
				        // If the target activity is already running, these flags clear the
				        // activities above it and deliver the intent to that instance instead of
				        // stacking a new one.
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
				        context.startActivity(intent);
					}
				}
				else
				{
					// Matches a scheme of ASCII letters and digits followed by ://, in any case,
					// but not http or https. A custom scheme goes to any app that handles it. An
					// http or HTTPS link, a link without ://, or a scheme containing a dot, plus
					// or hyphen fails the match and falls to the in-app browser.
					if (Pattern.matches("(?i)^(?!https?://)[a-z0-9]+://.*$", menu.link))
					{
						Intent intent = new Intent (Intent.ACTION_VIEW);
						intent.setData(Uri.parse(menu.link));
						
						Utility.startActivityIfHandled(context, intent);
					}
					else
					{
						// The browser gets the link as the "url" extra and opens with a fade,
						// which again needs context to be an Activity.
						Intent intent = new Intent (context, BrowserIceActivity.class);
						intent.putExtra("url", menu.link);
						
						context.startActivity(intent);
						
						((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}
			}
			else if (menu.systemFunction.equalsIgnoreCase("Links Menu"))
			{
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				// menuId carries the clicked item's own id, while mainMenuId takes linksMenuId.
				bundle.putString("mainMenuId", menu.linksMenuId);
				
				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);
				
				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			}
			else if (menu.systemFunction.equalsIgnoreCase("Video"))
			{
				// A null or empty video link shows a single-button IceDialog with texts from
				// IceDescriptions instead of the player.
				if (!Utility.isStringNullOrEmpty(menu.video))
				{
					Bundle bundle = new Bundle();
					bundle.putString("url", menu.video);
					
					VideoDialogFragment fragment = new VideoDialogFragment ();
					fragment.setArguments(bundle);
					showDialog(fragment, "VideoDialogFragment");
				}
				else
				{
					final IceDialog iceDialog = new IceDialog(context);
					
					iceDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
					iceDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
					iceDialog.setGrayButtonClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							iceDialog.dismiss();
						}
					});
					
					iceDialog.show();
				}
			}
			else if (menu.systemFunction.equalsIgnoreCase("Information Page"))
			{
				Bundle bundle = new Bundle();
				// The service path depends on the parent. For any parent other than these three,
				// no "url" is put, and only Dining adds forDining.
				if (parentFunction.equalsIgnoreCase("Local Attractions"))
					bundle.putString("url", "WSGuestService.asmx/getLASectionInfo");
				else if (parentFunction.equalsIgnoreCase("Recreation"))
					bundle.putString("url", "WSGuestService.asmx/getRecreationSectionInfo");
				else if (parentFunction.equalsIgnoreCase("Dining"))
				{
					bundle.putString("url", "WSDiningService.asmx/getRestaurantById");
					bundle.putBoolean("forDining", true);
				}
				
				bundle.putString("name", menu.name);
				bundle.putString("sectionId", menu.id);
				bundle.putString("cardImage", menu.imageXLarge);
				bundle.putBoolean("overrideAuthentication", menu.overrideAuthentication);
				
				InfoFragment fragment = new InfoFragment();
				fragment.setArguments(bundle);
				
				// Navigation gets a null image; the large image travels only as cardImage in the
				// bundle.
				tabletNavigateFragmentContent(fragment, menu.title, null);
			}
			else if (parentFunction.equalsIgnoreCase("Housekeeping"))
			{
				// Laundry/Valet and Request Items open the store activity with different StoreType
				// values. Every other housekeeping function becomes a request dialog.
				if (menu.systemFunction.equalsIgnoreCase("Laundry/Valet"))
				{
					Intent intent = new Intent (context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					// The enum goes in as a Serializable extra, read back under the "storeType"
					// key.
					intent.putExtra("storeType", StoreType.LAUNDRY_VALET);
					intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
					
					context.startActivity(intent);
				}
				else if (menu.systemFunction.equalsIgnoreCase("Request Items"))
				{
					Intent intent = new Intent (context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.REQUEST_ITEM);
					intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
					
					context.startActivity(intent);
				}
				else
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			}
			else if (parentFunction.equalsIgnoreCase("Transportation"))
			{
				// The flight fragment is created without arguments.
				if (menu.systemFunction.equalsIgnoreCase("Flight Information"))
				{
					FlightStatsFragment fragment = new FlightStatsFragment();
					tabletNavigateFragmentContent(fragment, menu.title, menu.imageXLarge);
				}
				else if (menu.systemFunction.equalsIgnoreCase("Airline Information"))
				{
					// Only a PassBoardingInfo with a non-empty passBoardingDetail lists its
					// details. A plain GenericMenu, or a null or empty list, falls back to the
					// "viewalltransportation" menu.
					if (menu instanceof PassBoardingInfo && ((PassBoardingInfo)menu).passBoardingDetail != null && ((PassBoardingInfo)menu).passBoardingDetail.size() > 0)
					{
						List<GenericMenu> menus = new ArrayList<GenericMenu>();
						// The details are copied into a new ArrayList because
						// putParcelableArrayList takes an ArrayList. The cast below is unchecked,
						// so the elements must be Parcelable at run time.
						menus.addAll(((PassBoardingInfo)menu).passBoardingDetail);
						
						Bundle bundle = new Bundle();
						bundle.putString("systemFunction", menu.systemFunction);
						bundle.putParcelableArrayList("menus", (ArrayList<? extends Parcelable>) menus);
						
						MenuFragment fragment = new MenuFragment();
						fragment.setArguments(bundle);
						tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
					}
					else
					{
						Bundle bundle = new Bundle();
						bundle.putString("systemFunction", "viewalltransportation");
						
						MenuFragment fragment = new MenuFragment();
						fragment.setArguments(bundle);
						tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
					}
				}
				else if (menu.systemFunction.equalsIgnoreCase("Luxury"))
				{
					// Luxury, Railway, Airport Shuttle, Rent A Car, Taxi and any other
					// transportation function all reach the same showRequest call.
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
				}
				else if (menu.systemFunction.equalsIgnoreCase("Railway"))
				{
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
				}
				else if (menu.systemFunction.equalsIgnoreCase("Airport Shuttle"))
				{
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
				}
				else if (menu.systemFunction.equalsIgnoreCase("Rent A Car"))
				{
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
				}
				else if (menu.systemFunction.equalsIgnoreCase("Taxi"))
				{
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
				}
				else
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			}
			else if (parentFunction.equalsIgnoreCase("Dining"))
			{
				// Both names, in any case, open the dining store.
				if (menu.systemFunction.equalsIgnoreCase("DiningStore") ||
					menu.systemFunction.equalsIgnoreCase("diningsectioninfo"))
				{
					Intent intent = new Intent (context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.DINING);
					intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
					
					context.startActivity(intent);
				}
				else if (menu.systemFunction.equalsIgnoreCase("DiningInfo"))
				{
					// Builds the same bundle as an Information Page under the Dining parent.
					Bundle bundle = new Bundle();
					bundle.putString("url", "WSDiningService.asmx/getRestaurantById");
					bundle.putString("name", menu.name);
					bundle.putString("sectionId", menu.id);
					bundle.putString("cardImage", menu.imageXLarge);
					bundle.putBoolean("forDining", true);
					bundle.putBoolean("overrideAuthentication", menu.overrideAuthentication);
					
					InfoFragment fragment = new InfoFragment();
					fragment.setArguments(bundle);
					
					tabletNavigateFragmentContent(fragment, menu.title, null);
				}
				else
					showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			}
			else if (menu.systemFunction.equalsIgnoreCase("Comment Card"))
			{
				Bundle bundle = new Bundle();
				bundle.putString("cardImage", menu.imageXLarge);
				
				CommentCardDialogFragment fragment = new CommentCardDialogFragment();
				fragment.setArguments(bundle);
				
				showDialog(fragment, "CommentCardDialogFragment");
			}
			else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous"))
			{
				showRequest(menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			}
			else
			{
				// Unmatched functions are only logged; the user sees nothing.
				IceLogger.d(TAG, menu.title + " is not supported in this version.");
			}
		}
	}
	
	/**
	 * Returns silently when no listener was given, so the fragment is never shown.
	 */
	private void tabletNavigateFragmentMenu (BaseIceFragment fragment, String title, String image)
	{
		if (changeFragmentListener == null)
			return;
		
		// The new fragment forwards its own navigation requests to this listener, so deeper
		// screens replace content in the same container.
		fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener()
		{
			@Override
			public void changeFragment(BaseIceFragment fragment, String title, String image, float animDirection)
			{
				if (changeFragmentListener != null)
					changeFragmentListener.changeFragment(fragment, title, image, animDirection);
			}
		});
		
		// Differs from tabletNavigateFragmentContent only in passing 2.0F instead of 3.0F as
		// animDirection.
		changeFragmentListener.changeFragment(fragment, title, image, 2.0F);
	}
	
	private void tabletNavigateFragmentContent (BaseIceFragment fragment, String title, String image)
	{
		if (changeFragmentListener == null)
			return;
		
		fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener()
		{
			@Override
			public void changeFragment(BaseIceFragment fragment, String title, String image, float animDirection)
			{
				if (changeFragmentListener != null)
					changeFragmentListener.changeFragment(fragment, title, image, animDirection);
			}
		});
		
		changeFragmentListener.changeFragment(fragment, title, image, 3.0F);
	}
	
	private void showRequest(String typeString, String menuId, String menuImage, boolean overrideAccessCode)
	{
		Bundle bundle = new Bundle();
		// The same function name is sent under both "type" and "systemFunction".
		bundle.putString("type", typeString);
		bundle.putString("systemFunction", typeString);
		bundle.putString("menuId", menuId);
		bundle.putString("cardImage", menuImage);
		bundle.putBoolean("overrideAuthentication", overrideAccessCode);
		
		RequestDialogFragment fragment = new RequestDialogFragment();
		fragment.setArguments(bundle);
		showDialog(fragment, "RequestDialogFragment");
	}
	
	private void showDialog(BaseIceDialogFragment fragment, String tag)
	{
		// Uses the framework FragmentManager of the Activity, so context must be an Activity.
		fragment.show(((Activity) context).getFragmentManager(), tag);
	}
	
	private void showPayWall(final GenericMenu menu)
	{
		Bundle bundle = new Bundle();
		// The whole menu goes in as a Parcelable, so GenericMenu must implement Parcelable.
		bundle.putParcelable("menu", menu);
		
		PayWallDialogFragment fragment = new PayWallDialogFragment();
		fragment.setArguments(bundle);
		
		// The pay wall gets this listener, so it can continue into checkMenu, and so the pin, once
		// access is granted.
		fragment.setMenuListener(new MenuClickListener(context, parentFunction, changeFragmentListener, menu) {
			// The pay wall's call skips its own premium check and goes to checkMenu of the outer
			// instance, so a pinned item still asks for its pin.
			@Override
			public void determineMenuAction(GenericMenu payWallMenu) {
				MenuClickListener.this.checkMenu(payWallMenu);
			}
		});
		
		// This dialog is shown through a new transaction, while the others are shown through the
		// FragmentManager itself.
		fragment.show(((Activity) context).getFragmentManager().beginTransaction(), "PayWallDialogFragment");
	}
}
