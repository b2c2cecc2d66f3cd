/*
 * Turns a tap on a main-menu entry into the screen, dialog or external app for that entry.
 * onItemClick records the click, then either shows a pay wall for a premium entry the guest may
 * not use or goes to checkMenu, which asks for a PIN when the entry needs one and only then calls
 * determineMenuAction. determineMenuAction picks one of two branch sets by whether the device is a
 * tablet, then matches systemFunction case-insensitively to decide what to open. Tablet screens go
 * through the ChangeFragmentListener, phone screens through the PhoneFragmentStackListener, and
 * dialogs are shown on the fragment manager of the Activity that context must be.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.DailyEventsIceActivity;
import com.tornelia.icedroidplus.core.activities.MapIceActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.CommentCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.DailyEventsFragment;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.MobileKeyMainDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PhoneSubMenuFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PostCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.RequestDialogFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.regex.Pattern;

/**
 * Each instance holds one of the two navigation listeners, set by whichever constructor built it,
 * and the other stays null. Build it with the listener that matches the device form:
 * determineMenuAction picks its branch by device, and a navigation branch whose listener is null
 * opens nothing.
 */
public class MainMenuItemClickListener implements IMenuItemClickListener {

	public static final String TAG = "MenuClickListener";
	
	/**
	 * Must be an Activity for any path that shows a dialog, since showDialog and showPayWall cast
	 * it. It is also the launch context for activities and the input to the tablet check.
	 */
	private Context context;
	/**
	 * Set only by the first constructor and read only by the two tablet navigation helpers.
	 */
	private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
	/**
	 * Set only by the second constructor and read only when phone sub-screens are pushed.
	 */
	private BaseIceFragment.PhoneFragmentStackListener phoneFragmentStackListener;
	
	public MainMenuItemClickListener(Context activityContext, BaseIceFragment.ChangeFragmentListener listener) {
		context = activityContext;
		changeFragmentListener = listener;
	}
	
	public MainMenuItemClickListener(Context activityContext, BaseIceFragment.PhoneFragmentStackListener listener) {
		context = activityContext;
		phoneFragmentStackListener = listener;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {    
		// The adapter must hold GenericMenu items; any other item type throws ClassCastException
		// here.
		final GenericMenu menu = (GenericMenu) parent.getItemAtPosition(position);
		IceLogger.d(TAG, "clicked function: " + menu.systemFunction);
		// The click is recorded before the premium check, so a tap that ends on the pay wall is
		// still counted.
		ActivityAccess.recordActivity(GlobalSettings.getInstance().icsUrl,
				menu.title, menu.id, GuestUserInfo.getInstance().guestUserId);
		
		// Worked case: a premium entry for a guest without premium access goes to the pay wall; a
		// premium entry for an allowed guest, or any non-premium entry, goes straight to the PIN
		// check.
		if (menu.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed()) {
			showPayWall(menu);
		} else {
			checkMenu(menu);
		}
	}
	
	/**
	 * Gate between a click and its action. With no PIN the action runs at once; with a PIN it runs
	 * only after the PIN dialog closes with a submitted PIN.
	 */
	private void checkMenu(final GenericMenu menu) {
		if (menu.requiresPin()) {
			Bundle bundle = new Bundle();
			// The expected PIN reaches the dialog in its arguments under "pin".
			bundle.putString("pin", menu.pin);
			final PinDialogFragment pinFragment = new PinDialogFragment();
			pinFragment.setArguments(bundle);
			// The action waits for the dismiss callback because showDialog returns as soon as the
			// dialog is queued, before the guest types anything.
			pinFragment.setOnIceDialogDismissListener(new BaseIceDialogFragment.OnIceDialogDismissListener() {
				@Override
				public void onDismiss() {
					// Closing the dialog without submitting, for example by backing out, leaves
					// the menu unopened.
					if (pinFragment.isPinSubmitted()) {
						determineMenuAction(menu);
					}
				}
			});
			showDialog(pinFragment, "PinDialogFragment");
		} else {
			determineMenuAction(menu);
		}
	}

	/**
	 * Runs the action with no pay-wall or PIN check of its own, so callers that need those gates
	 * must go through onItemClick or checkMenu. systemFunction must be non-null, because each test
	 * calls equalsIgnoreCase on it. The tests run in order, the first match wins, and an unmatched
	 * value is only logged.
	 */
	@Override
	public void determineMenuAction(GenericMenu menu) {
		// The two branches differ in several ways. Tablets use imageXLarge and the pane-based
		// ChangeFragmentListener, phones use imageLarge and the fragment stack, and some functions
		// exist on one form only.
		if (Utility.isTabletDevice(context)) {
			// Tablet Version
			if (menu.systemFunction.equalsIgnoreCase("Link")) {
				// On this path menu.link is first treated as a package name; when that app is
				// installed, its launcher intent opens it.
				if (Utility.doesPackageExistOnDevice(menu.link, context)) {
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(menu.link);
					// A package with no launch activity yields null, and then the tap does
					// nothing.
					if (intent != null) {
						// CLEAR_TOP with SINGLE_TOP makes Android reuse an existing instance of
						// that launch activity, closing what sits above it, rather than start a
						// second copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
				} else {
					// a link with a scheme other than http or https is opened by whichever app handles it
					if (Pattern.matches("(?i)^(?!https?://)[A-Za-z0-9]+://.*$", menu.link)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(menu.link));
						// startActivityIfHandled is used here because a custom scheme may have no
						// app to receive it; the web-address branch below starts its activity
						// directly.
						Utility.startActivityIfHandled(context, intent);
					} else {
						// The in-app browser receives the link unchanged under "url", without the
						// http prefix that the phone branch adds.
						Intent intent = new Intent(context,BrowserIceActivity.class);
						intent.putExtra("url", menu.link);
						context.startActivity(intent);
					}
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Links Menu")) {
				Bundle bundle = new Bundle();
				// MenuFragment loads its entries from this service path. On the tablet, only this
				// sub-menu also receives menuId.
				bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				
				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);
				
				// Sub-menus open with weight 2.0 through tabletNavigateFragmentMenu, and content
				// screens open with weight 3.0 through tabletNavigateFragmentContent.
				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Hotel Information")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSGuestService.asmx/getHotelInfo");
				// The tablet passes systemFunction as "name", where the phone branch passes the
				// menu title.
				bundle.putString("name", menu.systemFunction);
				bundle.putString("cardImage", menu.imageXLarge);
				bundle.putBoolean("overrideAuthentication", menu.overrideAuthentication);
				
				InfoFragment fragment = new InfoFragment();
				fragment.setArguments(bundle);
				
				// The image argument is null, so the host gets no image for this pane; the card
				// image goes into the fragment's arguments instead.
				tabletNavigateFragmentContent(fragment, menu.title, null);
			} else if (menu.systemFunction.equalsIgnoreCase("Local Attractions")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSGuestService.asmx/getUserLAMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				
				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);
				
				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Recreation")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSGuestService.asmx/getUserRecreationMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				
				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);
				
				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Transportation")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSTransportationService.asmx/getUserTransportationMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				
				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);
				
				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Housekeeping")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSHouseKeeping.asmx/getUserTopMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				
				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);
				
				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Dining")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSDiningService.asmx/getUserRestaurantMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				
				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);
				
				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Map & Directions")) {
				// On the tablet the map opens with no extras, while the phone branch also passes
				// the title.
				Intent intent = new Intent(context, MapIceActivity.class);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Wake-up Call")) {
				// The six request functions differ only in their RequestType, and showRequest
				// builds one RequestDialogFragment for all of them.
				showRequest(RequestType.WAKE_UP_CALL, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Valet Parking")) {
				showRequest(RequestType.VALET_PARKING, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Valet")) {
				showRequest(RequestType.CUSTOM_VALET, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Concierge")) {
				showRequest(RequestType.CONCIERGE, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Concierge")) {
				showRequest(RequestType.CUSTOM_CONCIERGE, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
				showRequest(RequestType.MISCELLANEOUS, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Video")) {
				// A null or empty video address shows a one-button notice instead of a player,
				// with both texts looked up in IceDescriptions.
				if (!Utility.isStringNullOrEmpty(menu.video)) {
					Bundle bundle = new Bundle();
					bundle.putString("url", menu.video);
					
					VideoDialogFragment fragment = new VideoDialogFragment();
					fragment.setArguments(bundle);
					showDialog(fragment, "VideoDialogFragment");
				} else {
					final IceDialog iceDialog = new IceDialog(context);
					iceDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
					iceDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
					// The gray button only dismisses the notice; no further action follows.
					iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							iceDialog.dismiss();
						}
					});
					iceDialog.show();
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Spa Services")){
				Intent intent = new Intent(context, StoreIceActivity.class);
				intent.putExtra("title", menu.title);
				// StoreType travels as an enum extra. SPA sends no menu id, while the CUSTOM store
				// below also sends menuId.
				intent.putExtra("storeType", StoreType.SPA);
				intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Store")) {
				Intent intent = new Intent(context, StoreIceActivity.class);
				intent.putExtra("title", menu.title);
				intent.putExtra("storeType", StoreType.CUSTOM);
				intent.putExtra("menuId", menu.id);
				intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Internet")) {
				// Unlike the phone branch, Internet on a tablet always opens the in-app browser
				// with its address bar, even when the link is an installed package name or a
				// custom scheme.
				Intent intent = new Intent(context,BrowserIceActivity.class);
				intent.putExtra("url", menu.link);
				intent.putExtra("showAddressBar", true);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Comment Card")) {
				Bundle bundle = new Bundle();
				bundle.putString("cardImage", menu.imageXLarge);
				
				CommentCardDialogFragment fragment = new CommentCardDialogFragment();
				fragment.setArguments(bundle);
				showDialog(fragment, "CommentCardDialogFragment");
			} else if (menu.systemFunction.equalsIgnoreCase("Daily Events")) {
				// DailyEventsFragment gets an empty argument bundle and is shown as a content
				// pane, whereas phones start DailyEventsIceActivity.
				Bundle bundle = new Bundle();
				
				DailyEventsFragment fragment = new DailyEventsFragment();
				fragment.setArguments(bundle);
				
				tabletNavigateFragmentContent(fragment, menu.title, menu.imageXLarge);
			} else if(menu.systemFunction.equalsIgnoreCase("Post Card")) {
				Bundle bundle = new Bundle();
				
				bundle.putString("id", menu.id);
				
				PostCardDialogFragment fragment = new PostCardDialogFragment();
				fragment.setArguments(bundle);
				showDialog(fragment, "CommentCardDialogFragment");
			} else {
				// Mobile Key has no tablet branch, so on a tablet it ends here along with any
				// unknown function.
				IceLogger.d(TAG, menu.title+" is not supported in this version.");
			}
		} else {
			// Phone Version
			if (menu.systemFunction.equalsIgnoreCase("Link") || menu.systemFunction.equalsIgnoreCase("Internet")) {
				// As on the tablet, an installed package name wins over any URL reading of the
				// link.
				if (Utility.doesPackageExistOnDevice(menu.link, context)) {
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(menu.link);
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
				} else {
					if (Pattern.matches("(?i)^(?!https?://)[A-Za-z0-9]+://.*$", menu.link)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(menu.link));
						Utility.startActivityIfHandled(context, intent);
					} else {
						// the browser needs an http or https scheme to open the address
						String url = menu.link;
						if (!url.startsWith("http://") && !url.startsWith("https://")) {
							url = "http://" + url;
						}
						Uri uri = Uri.parse(url);
						Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
						// Unlike the custom-scheme branch, this starts an external browser
						// directly, with no handler check.
						context.startActivity(webBrowserIntent);
					}
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Links Menu")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				// Each service-backed phone sub-menu below gets menuId and title in its arguments
				// and its image through setImage.
				bundle.putString("title", menu.title);
				
				PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
				fragment.setArguments(bundle);
				fragment.setImage(menu.imageLarge);
				
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Hotel Information")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSGuestService.asmx/getHotelInfo");
				bundle.putString("name", menu.title);
				bundle.putString("cardImage", menu.imageLarge);
				bundle.putBoolean("overrideAuthentication", menu.overrideAuthentication);
				
				InfoFragment fragment = new InfoFragment();
				fragment.setArguments(bundle);
				
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Local Attractions")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSGuestService.asmx/getUserLAMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				bundle.putString("title", menu.title);
				
				PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
				fragment.setArguments(bundle);
				fragment.setImage(menu.imageLarge);
				
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Recreation")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSGuestService.asmx/getUserRecreationMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				bundle.putString("title", menu.title);
				
				PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
				fragment.setArguments(bundle);
				fragment.setImage(menu.imageLarge);
				
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Transportation")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSTransportationService.asmx/getUserTransportationMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				bundle.putString("title", menu.title);
				
				PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
				fragment.setArguments(bundle);
				fragment.setImage(menu.imageLarge);
				
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Housekeeping")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSHouseKeeping.asmx/getUserTopMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				bundle.putString("title", menu.title);
				
				PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
				fragment.setArguments(bundle);
				fragment.setImage(menu.imageLarge);
				
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Dining")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSDiningService.asmx/getUserRestaurantMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				bundle.putString("title", menu.title);
				
				PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
				fragment.setArguments(bundle);
				fragment.setImage(menu.imageLarge);
				
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Map & Directions")) {
				Intent intent = new Intent(context, MapIceActivity.class);
				intent.putExtra("title", menu.title);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Wake-up Call")) {
				showRequest(RequestType.WAKE_UP_CALL, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Valet Parking")) {
				showRequest(RequestType.VALET_PARKING, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Valet")) {
				showRequest(RequestType.CUSTOM_VALET, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Concierge")) {
				showRequest(RequestType.CONCIERGE, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Concierge")) {
				showRequest(RequestType.CUSTOM_CONCIERGE, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
				showRequest(RequestType.MISCELLANEOUS, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
			} else if (menu.systemFunction.equalsIgnoreCase("Video")) {
				// Same notice fallback as the tablet video branch.
				if (!Utility.isStringNullOrEmpty(menu.video)) {
					Bundle bundle = new Bundle();
					bundle.putString("url", menu.video);
					
					VideoDialogFragment fragment = new VideoDialogFragment();
					fragment.setArguments(bundle);
					showDialog(fragment, "VideoDialogFragment");
				} else {
					final IceDialog iceDialog = new IceDialog(context);
					iceDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
					iceDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
					iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							iceDialog.dismiss();
						}
					});
					iceDialog.show();
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Spa Services")) {
				Intent intent = new Intent(context, StoreIceActivity.class);
				intent.putExtra("title", menu.title);
				intent.putExtra("storeType", StoreType.SPA);
				intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Store")) {
				Intent intent = new Intent(context, StoreIceActivity.class);
				intent.putExtra("title", menu.title);
				intent.putExtra("storeType", StoreType.CUSTOM);
				intent.putExtra("menuId", menu.id);
				intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Comment Card")) {
				Bundle bundle = new Bundle();
				bundle.putString("cardImage", menu.imageLarge);
				
				CommentCardDialogFragment fragment = new CommentCardDialogFragment();
				fragment.setArguments(bundle);
				showDialog(fragment, "CommentCardDialogFragment");
			} else if (menu.systemFunction.equalsIgnoreCase("Daily Events")) {
				// Phones show daily events in their own activity, with the title and card image as
				// extras.
				Intent intent = new Intent(context, DailyEventsIceActivity.class);
				intent.putExtra("title", menu.title);
				intent.putExtra("cardImage", menu.imageLarge);
				context.startActivity(intent);
			} else if(menu.systemFunction.equalsIgnoreCase("Post Card")) {
				Bundle bundle = new Bundle();
				bundle.putString("id", menu.id);
				
				PostCardDialogFragment fragment = new PostCardDialogFragment();
				fragment.setArguments(bundle);
				showDialog(fragment, "CommentCardDialogFragment");
			} else if (menu.systemFunction.equalsIgnoreCase("Mobile Key")) {
				Bundle bundle = new Bundle();
				// Mobile Key takes imageXLarge, although the other phone branches use imageLarge,
				// and receives menu.link as its "url".
				bundle.putString("cardImage", menu.imageXLarge);
				bundle.putString("url", menu.link);
				
				MobileKeyMainDialogFragment fragment = new MobileKeyMainDialogFragment();
				fragment.setArguments(bundle);
				showDialog(fragment, "MobileKeyMainDialogFragment");
				
			} else {
				IceLogger.d(TAG, menu.title+" is not supported in this version.");
			}
		}
	}
	
	/**
	 * Opens a sub-menu pane with weight 2.0. The new fragment gets a listener that forwards its
	 * own changeFragment calls to this instance's listener, so screens opened from inside the pane
	 * reach the same host. With no ChangeFragmentListener, as when built with the phone
	 * constructor, nothing is opened.
	 */
	private void tabletNavigateFragmentMenu(final BaseIceFragment fragment, String title, String image) {
		if (changeFragmentListener != null) {
			fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener() {
				@Override
				public void changeFragment(BaseIceFragment fragment, String title, String image, float fragmentWeight) {
					if (changeFragmentListener != null) {
						changeFragmentListener.changeFragment(fragment, title, image, fragmentWeight);
					}
				}
			});
			changeFragmentListener.changeFragment(fragment, title, image, 2.0f);
		}
	}
	
	/**
	 * Same forwarding as tabletNavigateFragmentMenu, but it opens a content pane with weight 3.0.
	 */
	private void tabletNavigateFragmentContent(final BaseIceFragment fragment, String title, String image) {
		if (changeFragmentListener != null) {
			fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener() {
				@Override
				public void changeFragment(BaseIceFragment fragment, String title, String image, float fragmentWeight) {
					if (changeFragmentListener != null) {
						changeFragmentListener.changeFragment(fragment, title, image, fragmentWeight);	
					}
				}
			});
			changeFragmentListener.changeFragment(fragment, title, image, 3.0f);
		}
	}

	/**
	 * Shared builder for all request dialogs. The RequestType goes in as its function string under
	 * "type", and overrideAccessCode is stored under "overrideAuthentication", the key the other
	 * branches use for the same flag.
	 */
	private void showRequest(RequestType type, String systemFunction, String menuId, String menuImage, boolean overrideAccessCode) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type.getFunction());
		bundle.putString("systemFunction", systemFunction);
		bundle.putString("menuId", menuId);
		bundle.putString("cardImage", menuImage);
		bundle.putBoolean("overrideAuthentication", overrideAccessCode);

		RequestDialogFragment fragment = new RequestDialogFragment();
		fragment.setArguments(bundle);
		showDialog(fragment, "RequestDialogFragment");
	}
	
	/**
	 * Uses the Activity's framework FragmentManager, with the tag naming the dialog. A context
	 * that is not an Activity throws ClassCastException here.
	 */
	private void showDialog(BaseIceDialogFragment fragment, String tag) {
		fragment.show(((Activity) context).getFragmentManager(), tag);
	}
	
	/**
	 * Gives the pushed fragment a listener that forwards its later pushes to this instance's stack
	 * listener, then pushes it with the bitmap held in its own currentVisibleBitmap field. If the
	 * stack listener is null, the forwarding listener is still attached but nothing is pushed.
	 */
	private void phoneNavigateFragment(BaseIceFragment fragment) {
		fragment.setPhoneFragmentStackListener(new BaseIceFragment.PhoneFragmentStackListener() {
			@Override
			public void pushFragment(BaseIceFragment fragment, Bitmap currentVisibleBitmap) {
				if (phoneFragmentStackListener != null) {
					phoneFragmentStackListener.pushFragment(fragment, currentVisibleBitmap);
				}
			}
		});
		if (phoneFragmentStackListener != null) {
			phoneFragmentStackListener.pushFragment(fragment, fragment.currentVisibleBitmap);
		}
	}
	
	/**
	 * The menu goes into the dialog's arguments through putParcelable, so GenericMenu must be
	 * Parcelable.
	 */
	private void showPayWall(GenericMenu menu) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("menu", menu);
		PayWallDialogFragment fragment = new PayWallDialogFragment();
		fragment.setArguments(bundle);
		// The pay wall receives this listener so it can call determineMenuAction for the menu once
		// access is granted. That path goes through checkMenu, so the PIN is still asked.
		fragment.setMenuListener(new MainMenuItemClickListener(context, changeFragmentListener) {
			@Override
			public void determineMenuAction(GenericMenu payWallMenu) {
				MainMenuItemClickListener.this.checkMenu(payWallMenu);
			}
		});
		// Shown on the same framework fragment manager as the other dialogs, so context must be an
		// Activity here too.
		fragment.show(((Activity) context).getFragmentManager(), "PayWallDialogFragment");
	}

}
