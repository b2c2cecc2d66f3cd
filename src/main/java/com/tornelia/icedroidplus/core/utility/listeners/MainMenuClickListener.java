/*
 * Handles a click on one main-menu item, which is bound at construction. onClick records the
 * click, then shows either the paywall or the pin check, and finally dispatches in
 * determineMenuAction on the item's systemFunction text. That dispatch starts activities, shows
 * dialog fragments, or asks changeFragmentListener to swap the tablet content pane. Control always
 * passes onClick, then showPayWall or checkMenu, then a dialog's dismiss or paywall callback where
 * one is shown, then determineMenuAction. The context is cast to Activity whenever a dialog is
 * shown, so it must be an Activity.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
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
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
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
 * Main menu item click listener. If a menu item is clicked on the main menu screen, this class will determine
 * what should happen next and perform the necessary steps to execute the action.
 */
public class MainMenuClickListener implements IMenuClickListener {

	/**
	 * Log tag used by both IceLogger calls in this class.
	 */
	public static final String TAG = "MenuClickListener";
	
	/**
	 * Cast to Activity by showDialog and showPayWall, so anything other than an Activity fails
	 * there with a ClassCastException.
	 */
	private Context context;
	/**
	 * May be null; both tablet navigation helpers then show nothing.
	 */
	private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
	/**
	 * The item acted on. onClick ignores the clicked View and uses this field.
	 */
	private GenericMenu menu;

	public MainMenuClickListener(Context activityContext,
			BaseIceFragment.ChangeFragmentListener listener, GenericMenu menu) {
		context = activityContext;
		changeFragmentListener = listener;
		this.menu = menu;
	}

	/**
	 * The click is recorded with ActivityAccess before the premium check, so clicks the paywall
	 * then blocks are recorded too.
	 */
	@Override
	public void onClick(View v) {
		// Send log to server
		IceLogger.d(TAG, "clicked function: " + menu.systemFunction);
		ActivityAccess.recordActivity(GlobalSettings.getInstance().icsUrl,
				menu.title, menu.id, GuestUserInfo.getInstance().guestUserId);

		// Only items flagged premium for a guest without premium access go to the paywall. Every
		// other item goes to the pin check.
		if (menu.isPremium
				&& !GuestUserInfo.getInstance().isPremiumAllowed()) {
			showPayWall(menu);
		} else {
			checkMenu(menu);
		}
	}

	/**
	 * Check if the menu item requires a pin code, and call
	 * determineMenuAction when appropriate.
	 * 
	 * @param menu
	 *            the selected menu item
	 */
	private void checkMenu(GenericMenu menu) {
		// Check if selected panel requires pin
		if (menu.requiresPin()) {
			// The item's pin goes to the dialog under the key "pin".
			Bundle bundle = new Bundle();
			bundle.putString("pin", menu.pin);

			final PinDialogFragment pinFragment = new PinDialogFragment();
			pinFragment.setArguments(bundle);
			pinFragment
					.setOnIceDialogDismissListener(new BaseIceDialogFragment.OnIceDialogDismissListener() {
						@Override
						public void onDismiss() {

							// determineMenuAction runs only when the dialog reports a submitted
							// pin. A dismiss without one leaves the click with no further effect.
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
	 * Method called when a menu item is clicked by the user
	 * 
	 * @param menu
	 *            the selected menu item
	 */
	@Override
	public void determineMenuAction(GenericMenu menu) {
		// If this is a tablet, open the fragment directly in the content area
		// of the dual pan container
		if (Utility.isTabletDevice(context)) {
			// Every branch below runs only on tablets, so on other devices this method does
			// nothing. Branches compare systemFunction ignoring case, in this order, and the first
			// match wins. A null systemFunction throws NullPointerException here.
			if (menu.systemFunction.equalsIgnoreCase("Link")) {
				// For a "Link" item, the link is first tried as the package name of an installed
				// app.
				if (Utility.doesPackageExistOnDevice(menu.link, context)) {
					Intent intentViaUriScheme = context
							.getPackageManager()
							.getLaunchIntentForPackage(menu.link);
					// getLaunchIntentForPackage returns null for a package with no launch
					// activity, and then nothing is started.
					if (intentViaUriScheme != null) {
					// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity
					// forward, clearing what is above it, instead of stacking a second copy.
					intentViaUriScheme
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentViaUriScheme
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intentViaUriScheme);
					}
				} else if (Pattern.matches("(?i)^(?!https?://)[A-Za-z0-9]+://.*$", menu.link)) {
					// ACTION_VIEW with the link as data lets the system pick an app registered for
					// that scheme.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(menu.link));
					Utility.startActivityIfHandled(context, intent);
				} else {
				// Anything that is neither an installed package nor a link with a scheme other than
				// http or https is handed to the in-app browser as a URL.
				Intent intent = new Intent(context, BrowserIceActivity.class);
				intent.putExtra("url", menu.link);
				context.startActivity(intent);
				}
			} else if (menu.systemFunction
					.equalsIgnoreCase("Links Menu")) {
				
				// The "url" value is a service path relative to some base held elsewhere. Among
				// the submenu branches, only this one also passes the item's id.
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"WSPartners.asmx/getUserPartnerMenus");
				bundle.putString("systemFunction",
						menu.systemFunction);
				bundle.putString("menuId", menu.id);

				MenuFragment menuFragment = new MenuFragment();
				menuFragment.setArguments(bundle);

				// Submenus go through tabletNavigateFragmentMenu, which passes titleSize 2.0F.
				// Content screens go through tabletNavigateFragmentContent, which passes 3.0F.
				tabletNavigateFragmentMenu(menuFragment, menu.title, menu.imageXLarge);

			} else if (menu.systemFunction.equalsIgnoreCase("Hotel Information")) {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"WSGuestService.asmx/getHotelInfo");
				bundle.putString("name",
						menu.systemFunction);
				bundle.putString("cardImage",
						menu.imageXLarge);
				// The card image travels in the bundle here, so the navigation call below passes
				// null as its image.
				bundle.putBoolean("overrideAuthentication", menu.overrideAuthentication);

				InfoFragment hotelInformationFragment = new InfoFragment();
				hotelInformationFragment.setArguments(bundle);

				tabletNavigateFragmentContent(hotelInformationFragment, menu.title, null);
			} else if (menu.systemFunction
					.equalsIgnoreCase("Local Attractions")) {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"WSGuestService.asmx/getUserLAMenus");
				bundle.putString("systemFunction",
						menu.systemFunction);

				MenuFragment menuFragment = new MenuFragment();
				menuFragment.setArguments(bundle);

				tabletNavigateFragmentMenu(menuFragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Recreation")) {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"WSGuestService.asmx/getUserRecreationMenus");
				bundle.putString("systemFunction",
						menu.systemFunction);

				MenuFragment menuFragment = new MenuFragment();
				menuFragment.setArguments(bundle);

				tabletNavigateFragmentMenu(menuFragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Transportation")) {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"WSTransportationService.asmx/getUserTransportationMenus");
				bundle.putString("systemFunction",
						menu.systemFunction);

				MenuFragment menuFragment = new MenuFragment();
				menuFragment.setArguments(bundle);

				tabletNavigateFragmentMenu(menuFragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Housekeeping")) {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"WSHouseKeeping.asmx/getUserTopMenus");
				bundle.putString("systemFunction",
						menu.systemFunction);

				MenuFragment menuFragment = new MenuFragment();
				menuFragment.setArguments(bundle);

				tabletNavigateFragmentMenu(menuFragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Dining")) {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						"WSDiningService.asmx/getUserRestaurantMenus");
				bundle.putString("systemFunction",
						menu.systemFunction);

				MenuFragment menuFragment = new MenuFragment();
				menuFragment.setArguments(bundle);

				tabletNavigateFragmentMenu(menuFragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction
					.equalsIgnoreCase("Map & Directions")) {
				// The map screen gets no data from the menu item.
				Intent intent = new Intent(context, MapIceActivity.class);
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Wake-up Call")) {
				// The request branches differ only in the RequestType, and showRequest builds the
				// same dialog for each.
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

				// With no video URL, the user gets a one-button notice, with text looked up from
				// IceDescriptions under "video", instead of a player.
				if (!Utility.isStringNullOrEmpty(menu.video)) {
					Bundle bundle = new Bundle();
					bundle.putString("url",
							menu.video);

					VideoDialogFragment videoDialogFragment = new VideoDialogFragment();
					videoDialogFragment.setArguments(bundle);

					showDialog(videoDialogFragment, "VideoDialogFragment");
				} else {
					final IceDialog iceDialog = new IceDialog(
							context);

					iceDialog.setMessage(IceDescriptions.get("video",
							"noSupportText"));
					iceDialog.setGrayButton(IceDescriptions.get("video",
							"confirmLabel"));
					iceDialog
							.setGrayButtonClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The gray button only closes the notice.
									iceDialog.dismiss();
								}

							});

					iceDialog.show();
				}
			} else if (menu.systemFunction
					.equalsIgnoreCase("Spa Services")) {
				// StoreType is an enum and so Serializable, which lets it travel as an intent
				// extra. The "Store" branch below differs by also passing the menu id.
				Intent intent = new Intent(context, StoreIceActivity.class);
				intent.putExtra("title",
						menu.title);
				intent.putExtra("storeType",
						StoreType.SPA);
				intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
				
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Store")) {
				Intent intent = new Intent(context, StoreIceActivity.class);
				intent.putExtra("title",
						menu.title);
				intent.putExtra("storeType",
						StoreType.CUSTOM);
				intent.putExtra("menuId",
						menu.id);
				intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
				
				context.startActivity(intent);
			} else if (menu.systemFunction.equalsIgnoreCase("Internet")) {
				// Unlike the "Link" fallback, this opens the in-app browser with its address bar
				// shown.
				Intent intent = new Intent(context, BrowserIceActivity.class);
				intent.putExtra("url",
						menu.link);
				intent.putExtra("showAddressBar", true);

				context.startActivity(intent);
			} else if (menu.systemFunction
					.equalsIgnoreCase("Comment Card")) {
				// The comment card dialog gets only the card image.
				Bundle bundle = new Bundle();
				bundle.putString("cardImage",
						menu.imageXLarge);

				CommentCardDialogFragment commentCardDialogFragment = new CommentCardDialogFragment();
				commentCardDialogFragment.setArguments(bundle);

				showDialog(commentCardDialogFragment, "CommentCardDialogFragment");
			} else if (menu.systemFunction
					.equalsIgnoreCase("Daily Events")) {
				// The events fragment gets an empty argument bundle, so it needs nothing from the
				// menu item.
				Bundle bundle = new Bundle();

				DailyEventsFragment dailyEventsFragment = new DailyEventsFragment();
				dailyEventsFragment.setArguments(bundle);

				tabletNavigateFragmentContent(dailyEventsFragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction
					.equalsIgnoreCase("Post Card")) {
				// The post card dialog gets only the menu item's id.
				Bundle bundle = new Bundle();
				bundle.putString("id",
						menu.id);

				PostCardDialogFragment postCardDialogFragment = new PostCardDialogFragment();
				postCardDialogFragment.setArguments(bundle);

				showDialog(postCardDialogFragment, "CommentCardDialogFragment");
			} else {
				// An unmatched systemFunction is only logged, and the user sees no response.
				IceLogger.d(TAG,
						menu.title
								+ " is not supported in this version.");
			}
		}
	}
	
	// Replaces the content fragment container with this fragment
	private void tabletNavigateFragmentMenu(BaseIceFragment fragment, String title, String cardImageUrl) {
		// Without a listener the fragment is never shown. The wrapper set on the fragment lets its
		// own navigation reach the same listener, so nested menus keep replacing the content pane.
		if (changeFragmentListener != null) {
			fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener() {
				@Override
				public void changeFragment(BaseIceFragment fragment, String title, String cardImageUrl, float titleSize) {
					// The field is read again when the child fragment navigates, not when the
					// wrapper is created.
					if (changeFragmentListener != null) {
						changeFragmentListener.changeFragment(fragment, title, cardImageUrl, titleSize);
					}
				}
			});
			
			// 2.0F is the fixed titleSize for every submenu opened here. Nested calls pass on
			// whatever size the child supplies.
			changeFragmentListener.changeFragment(fragment, title, cardImageUrl, 2.0F);
		}
	}
	
	// Replaces the content fragment container with this fragment
		private void tabletNavigateFragmentContent(BaseIceFragment fragment, String title, String cardImageUrl) {
			// The same as tabletNavigateFragmentMenu, except for the titleSize of the first
			// navigation.
			if (changeFragmentListener != null) {
				fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener() {
					@Override
					public void changeFragment(BaseIceFragment fragment, String title, String cardImageUrl, float titleSize) {
						if (changeFragmentListener != null) {
							changeFragmentListener.changeFragment(fragment, title, cardImageUrl, titleSize);
						}
					}
				});
				
				// 3.0F is the fixed titleSize for content screens opened here.
				changeFragmentListener.changeFragment(fragment, title, cardImageUrl, 3.0F);
			}
		}
	
	/**
	 * Packs everything a request dialog needs into its arguments. The RequestType reaches the
	 * dialog only as the string from getFunction.
	 */
	private void showRequest(RequestType type, String systemFunction, String menuId, String cardImageUrl, boolean overrideAccessCode) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type.getFunction());
		bundle.putString("systemFunction",
				systemFunction);
		bundle.putString("menuId", menuId);
		bundle.putString("cardImage", cardImageUrl);
		// The overrideAccessCode parameter is stored under the key "overrideAuthentication", the
		// same key the other branches use.
		bundle.putBoolean("overrideAuthentication", overrideAccessCode);

		RequestDialogFragment requestFragment = new RequestDialogFragment();
		requestFragment.setArguments(bundle);

		showDialog(requestFragment, "RequestDialogFragment");
	}

	/**
	 * Uses the platform Activity fragment manager, so fragment must be a platform dialog fragment.
	 * The tag names the dialog in that manager.
	 */
	private void showDialog(final BaseIceDialogFragment fragment, final String tag) {
		fragment.show(((Activity) context).getFragmentManager(), tag);
	}

	/**
	 * The whole item is sent to the paywall as a Parcelable, so GenericMenu must implement
	 * Parcelable.
	 */
	private void showPayWall(GenericMenu menu) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("menu", menu);
		
		final PayWallDialogFragment payWallDialogFragment = new PayWallDialogFragment();
		payWallDialogFragment.setArguments(bundle);
		// This listener is registered with the paywall so it can call determineMenuAction once
		// access is allowed. That call goes through checkMenu, so the pin is still asked.
		payWallDialogFragment.setMenuListener(new MainMenuClickListener(context, changeFragmentListener, menu) {
			@Override
			public void determineMenuAction(GenericMenu payWallMenu) {
				MainMenuClickListener.this.checkMenu(payWallMenu);
			}
		});

		// Shown through the same platform fragment manager and cast as showDialog.
		payWallDialogFragment.show(((Activity) context).getFragmentManager(),
				"PayWallDialogFragment");
	}
	
}
