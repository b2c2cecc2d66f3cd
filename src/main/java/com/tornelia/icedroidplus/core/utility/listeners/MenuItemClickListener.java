/*
 * Turns a click on a menu list row into the matching action: opening an app, link, store activity,
 * info page, submenu, video or request dialog. A click first records the access, then passes a
 * premium gate (a paywall when the guest lacks premium) and a PIN gate before determineMenuAction
 * chooses what to show. That choice branches on whether the device is a tablet, on the item's
 * systemFunction, and on the parentFunction of the menu the listener was built for. Tablets swap
 * panes through a ChangeFragmentListener and phones push fragments through a
 * PhoneFragmentStackListener. Each constructor fills only one of these, so the constructor must
 * match the device type.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.PassBoardingInfo;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment.OnIceDialogDismissListener;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment.ChangeFragmentListener;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment.PhoneFragmentStackListener;
import com.tornelia.icedroidplus.core.fragments.CommentCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.FlightStatsFragment;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PhoneSubMenuFragment;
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

public class MenuItemClickListener implements IMenuItemClickListener {
	/**
	 * Log tag for every debug line this listener writes, including the ones for unsupported items.
	 */
	public static final String TAG = "MenuClickListener";

	/**
	 * Cast to Activity for dialogs, transition animations and the fragment manager, so it must be
	 * an Activity for those paths to work.
	 */
	private Context context;
	/**
	 * systemFunction of the menu this listener serves. It chooses the service endpoint and the
	 * Housekeeping, Transportation and Dining branches. It must be non-null because several
	 * branches call equalsIgnoreCase on it.
	 */
	private String parentFunction;
	/**
	 * Host callback for tablet pane changes. Only the tablet constructor sets it; when it is null,
	 * tablet navigation does nothing.
	 */
	private ChangeFragmentListener changeFragmentListener;
	/**
	 * Host callback for pushing phone fragments. Only the phone constructor sets it; when it is
	 * null, phone navigation does nothing.
	 */
	private PhoneFragmentStackListener phoneFragmentStackListener;

	/**
	 * Snapshot handed along with the first phone push. Fragments pushed later supply their own
	 * bitmap.
	 */
	private Bitmap currentVisibleBitmap;

	/**
	 * Tablet form. It leaves the phone stack listener and bitmap null, so fragment pushes on the
	 * phone branch are silently dropped.
	 */
	public MenuItemClickListener(Context context, String parentFunction,
			ChangeFragmentListener changeFragmentListener) {
		this.context = context;
		this.parentFunction = parentFunction;
		this.changeFragmentListener = changeFragmentListener;
	}

	/**
	 * Phone form. It leaves changeFragmentListener null, so tablet pane changes made through this
	 * instance are skipped. Dialogs and activity launches still work.
	 */
	public MenuItemClickListener(Context context, String parentFunction,
			PhoneFragmentStackListener phoneFragmentStackListener,
			Bitmap currentVisibleBitmap) {
		this.context = context;
		this.parentFunction = parentFunction;
		this.phoneFragmentStackListener = phoneFragmentStackListener;
		this.currentVisibleBitmap = currentVisibleBitmap;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The adapter must hold GenericMenu items; any other type fails this cast.
		final GenericMenu menu = (GenericMenu) parent
				.getItemAtPosition(position);

		IceLogger.d(TAG, "clicked function: " + menu.systemFunction);
		IceLogger.d(TAG, "parent function: " + parentFunction);

		// Recorded before the premium and PIN checks, so clicks that end at the paywall or an
		// abandoned PIN are logged too.
		ActivityAccess.recordActivity(GlobalSettings.getInstance().icsUrl,
				menu.title, menu.id, GuestUserInfo.getInstance().guestUserId);

		// Free items and premium items for allowed guests go straight to the PIN check. Only
		// premium items for guests without access see the paywall.
		if (menu.isPremium) {
			if (!GuestUserInfo.getInstance().isPremiumAllowed()) {
				showPayWall(menu);
			} else {
				checkMenu(menu);
			}
		} else {
			checkMenu(menu);
		}
	}

	/**
	 * Items that need a PIN show the PIN dialog first. The menu action runs from its dismiss
	 * callback once a matching PIN was submitted.
	 */
	private void checkMenu(final GenericMenu menu) {
		if (menu.requiresPin()) {
			Bundle bundle = new Bundle();
			// The dialog compares input against this value. The listener is attached before show
			// so the dismiss callback is already in place.
			bundle.putString("pin", menu.pin);

			final PinDialogFragment pinFragment = new PinDialogFragment();
			pinFragment.setArguments(bundle);
			pinFragment
					.setOnIceDialogDismissListener(new OnIceDialogDismissListener() {

						@Override
						public void onDismiss() {
							// Dismissing without a submitted PIN (for example by cancelling) drops
							// the click; nothing runs.
							if (pinFragment.isPinSubmitted())
								determineMenuAction(menu);
						}
					});
			showDialog(pinFragment, "PinDialogFragment");
		} else {
			determineMenuAction(menu);
		}
	}

	@Override
	public void determineMenuAction(final GenericMenu menu) {
		// Both branches test systemFunction-only cases (Link, Links Menu, Video, Information Page)
		// before any parentFunction test. Those items therefore win even inside Housekeeping,
		// Transportation or Dining. Comment Card and Custom Miscellaneous come after the parent
		// tests, so they are reached only when the parent is none of those three. Every branch
		// calls equalsIgnoreCase on systemFunction, so it must be non-null.
		if (Utility.isTabletDevice(context)) {
			if (menu.systemFunction.equalsIgnoreCase("Link")) {
				// Here menu.link is treated as a package name. If that app is installed it is
				// launched directly, and nothing happens when it has no launch intent.
				if (Utility.doesPackageExistOnDevice(menu.link, context)) {
					PackageManager packageManager = context
							.getPackageManager();
					Intent intent = packageManager
							.getLaunchIntentForPackage(menu.link);
					if (intent != null) {
						// CLEAR_TOP plus SINGLE_TOP bring an already running instance of the
						// target app forward instead of stacking another copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
				} else if (Pattern.matches("(?i)^(?!https?://)[A-Za-z0-9]+://.*$", menu.link)) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(menu.link));
					Utility.startActivityIfHandled(context, myIntent);
				} else {
					// Web links on tablets stay inside the app's own browser activity, passed
					// under "url" and faded in.
					Intent intent = new Intent(context, BrowserIceActivity.class);
					intent.putExtra("url", menu.link);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Links Menu")) {
				Bundle bundle = new Bundle();
				// Relative service path; the submenu fragment reads it from the arguments. Weight
				// 2.0 in tabletNavigateFragmentMenu places the result in the menu column.
				bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				bundle.putString("mainMenuId", menu.linksMenuId);

				MenuFragment fragment = new MenuFragment();
				fragment.setArguments(bundle);

				tabletNavigateFragmentMenu(fragment, menu.title, menu.imageXLarge);
			} else if (menu.systemFunction.equalsIgnoreCase("Video")) {
				// An empty or null video URL shows a one-button notice instead of the player.
				if (!Utility.isStringNullOrEmpty(menu.video)) {
					Bundle bundle = new Bundle();
					bundle.putString("url", menu.video);

					VideoDialogFragment fragment = new VideoDialogFragment();
					fragment.setArguments(bundle);

					showDialog(fragment, "VideoDialogFragment");
				} else {
					final IceDialog iceDialog = new IceDialog(context);
					iceDialog.setMessage(IceDescriptions.get("video",
							"noSupportText"));
					iceDialog.setGrayButton(IceDescriptions.get("video",
							"confirmLabel"));
					iceDialog
							.setGrayButtonClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The gray button only closes the notice; no other action
									// follows.
									iceDialog.dismiss();
								}
							});
					iceDialog.show();
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Information Page")) {
				Bundle bundle = new Bundle();

				// The endpoint depends on the parent menu. If the parent is none of these three,
				// no "url" key is put and InfoFragment gets none.
				if (parentFunction.equalsIgnoreCase("Local Attractions")) {
					bundle.putString("url",
							"WSGuestService.asmx/getLASectionInfo");
				} else if (parentFunction.equalsIgnoreCase("Recreation")) {
					bundle.putString("url",
							"WSGuestService.asmx/getRecreationSectionInfo");
				} else if (parentFunction.equalsIgnoreCase("Dining")) {
					bundle.putString("url",
							"WSDiningService.asmx/getRestaurantById");
					bundle.putBoolean("forDining", true);
				}

				// On tablets the page name comes from menu.name, while the phone branch uses
				// menu.title. The card image is the extra-large variant.
				bundle.putString("name", menu.name);
				bundle.putString("sectionId", menu.id);
				bundle.putString("cardImage", menu.imageXLarge);
				bundle.putBoolean("overrideAuthentication",
						menu.overrideAuthentication);

				InfoFragment fragment = new InfoFragment();
				fragment.setArguments(bundle);

				// Shown in the content pane with a null header image, even though the card image
				// goes in the bundle.
				tabletNavigateFragmentContent(fragment, menu.title, null);
			} else if (parentFunction.equalsIgnoreCase("Housekeeping")) {
				if (menu.systemFunction.equalsIgnoreCase("Laundry/Valet")) {
					// Laundry/Valet and Request Items open the store activity and differ only in
					// the StoreType extra. Any other housekeeping item becomes a request dialog.
					Intent intent = new Intent(context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.LAUNDRY_VALET);
					intent.putExtra("overrideAuthentication",
							menu.overrideAuthentication);
					context.startActivity(intent);
				} else if (menu.systemFunction.equalsIgnoreCase("Request Items")) {
					Intent intent = new Intent(context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.REQUEST_ITEM);
					intent.putExtra("overrideAuthentication",
							menu.overrideAuthentication);
					context.startActivity(intent);
				} else {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				}
			} else if (parentFunction.equalsIgnoreCase("Transportation")) {
				if (menu.systemFunction.equalsIgnoreCase("Flight Information")) {
					FlightStatsFragment fragment = new FlightStatsFragment();
					tabletNavigateFragmentContent(fragment, menu.title, menu.imageXLarge);
				} else if (menu.systemFunction
						.equalsIgnoreCase("Airline Information")) {
					// A detail list is used only when the item is a PassBoardingInfo and that list
					// is non-null and non-empty. For example, a plain GenericMenu, or a
					// PassBoardingInfo with zero details, takes the else path.
					if (menu instanceof PassBoardingInfo
							&& ((PassBoardingInfo) menu).passBoardingDetail != null
							&& ((PassBoardingInfo) menu).passBoardingDetail.size() > 0) {
						PassBoardingInfo passboardingInfo = (PassBoardingInfo) menu;

						// The details are copied into an ArrayList because putParcelableArrayList
						// needs that concrete type. The cast relies on GenericMenu being
						// Parcelable.
						List<GenericMenu> menus = new ArrayList<GenericMenu>();
						menus.addAll(passboardingInfo.passBoardingDetail);

						Bundle bundle = new Bundle();
						bundle.putString("systemFunction",
								menu.systemFunction);
						bundle.putParcelableArrayList("menus",
								(ArrayList<? extends Parcelable>) menus);

						MenuFragment fragment = new MenuFragment();
						fragment.setArguments(bundle);

						tabletNavigateFragmentMenu(fragment, menu.title,
								menu.imageXLarge);
					} else {
						Bundle bundle = new Bundle();
						// With no details, this marker systemFunction with no "menus" list is what
						// the submenu fragment receives.
						bundle.putString("systemFunction",
								"viewalltransportation");

						MenuFragment fragment = new MenuFragment();
						fragment.setArguments(bundle);

						tabletNavigateFragmentMenu(fragment, menu.title,
								menu.imageXLarge);
					}
				} else if (menu.systemFunction.equalsIgnoreCase("Luxury")) {
					// Luxury, Railway, Airport Shuttle, Rent A Car, Taxi and any other
					// transportation item all open the same request dialog with the extra-large
					// image.
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				} else if (menu.systemFunction.equalsIgnoreCase("Railway")) {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				} else if (menu.systemFunction
						.equalsIgnoreCase("Airport Shuttle")) {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				} else if (menu.systemFunction.equalsIgnoreCase("Rent A Car")) {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				} else if (menu.systemFunction.equalsIgnoreCase("Taxi")) {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				} else {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				}
			} else if (parentFunction.equalsIgnoreCase("Dining")) {
				// On tablets a "diningsectioninfo" item also opens the dining store. The phone
				// branch sends that value to a request dialog.
				if (menu.systemFunction.equalsIgnoreCase("DiningStore")
						|| menu.systemFunction.equalsIgnoreCase("diningsectioninfo")) {
					Intent intent = new Intent(context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.DINING);
					intent.putExtra("overrideAuthentication",
							menu.overrideAuthentication);
					context.startActivity(intent);
				} else if (menu.systemFunction.equalsIgnoreCase("DiningInfo")) {
					Bundle bundle = new Bundle();
					bundle.putString("url",
							"WSDiningService.asmx/getRestaurantById");
					bundle.putString("name", menu.name);
					bundle.putString("sectionId", menu.id);
					bundle.putString("cardImage", menu.imageXLarge);
					bundle.putBoolean("forDining", true);
					bundle.putBoolean("overrideAuthentication",
							menu.overrideAuthentication);

					InfoFragment fragment = new InfoFragment();
					fragment.setArguments(bundle);

					tabletNavigateFragmentContent(fragment, menu.title, null);
				} else {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Comment Card")) {
				// Reached only when parentFunction is not Housekeeping, Transportation or Dining,
				// because those branches catch every item first.
				Bundle bundle = new Bundle();
				bundle.putString("cardImage", menu.imageXLarge);

				CommentCardDialogFragment fragment = new CommentCardDialogFragment();
				fragment.setArguments(bundle);
				showDialog(fragment, "CommentCardDialogFragment");
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
				showRequest(menu.systemFunction, menu.id,
						menu.imageXLarge, menu.overrideAuthentication);
			} else {
				// Unmatched items are only logged; the click has no visible effect.
				IceLogger.d(TAG,
						menu.title + " is not supported in this version.");
			}
		} else {/* phone */
			if (menu.systemFunction.equalsIgnoreCase("Link")) {
				// Same package, custom-scheme and web split as on tablets, but web links leave the
				// app on phones.
				if (Utility.doesPackageExistOnDevice(menu.link, context)) {
					PackageManager packageManager = context
							.getPackageManager();
					Intent intent = packageManager
							.getLaunchIntentForPackage(menu.link);
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(intent);
					}
				} else if (Pattern.matches("(?i)^(?!https?://)[A-Za-z0-9]+://.*$", menu.link)) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(menu.link));
					Utility.startActivityIfHandled(context, myIntent);
				} else {
					String url = menu.link;

					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}

					Uri uri = Uri.parse(url);

					// Handed to whichever app handles ACTION_VIEW rather than to
					// BrowserIceActivity. The fade transition needs context to be an Activity.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Links Menu")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
				bundle.putString("systemFunction", menu.systemFunction);
				bundle.putString("menuId", menu.id);
				bundle.putString("title", menu.title);
				// The phone submenu also receives the title, which it displays itself, and the
				// large image through setImage rather than the extra-large one.
				bundle.putString("mainmenuId", menu.linksMenuId);

				PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
				fragment.setArguments(bundle);
				fragment.setImage(menu.imageLarge);
				phoneNavigateFragment(fragment);
			} else if (menu.systemFunction.equalsIgnoreCase("Video")) {
				if (!Utility.isStringNullOrEmpty(menu.video)) {
					Bundle bundle = new Bundle();
					bundle.putString("url", menu.video);

					VideoDialogFragment fragment = new VideoDialogFragment();
					fragment.setArguments(bundle);

					showDialog(fragment, "VideoDialogFragment");
				} else {
					final IceDialog iceDialog = new IceDialog(context);
					iceDialog.setMessage(IceDescriptions.get("video",
							"noSupportText"));
					iceDialog.setGrayButton(IceDescriptions.get("video",
							"confirmLabel"));
					iceDialog
							.setGrayButtonClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									iceDialog.dismiss();
								}
							});
					iceDialog.show();
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Information Page")) {
				Bundle bundle = new Bundle();

				if (parentFunction.equalsIgnoreCase("Local Attractions")) {
					bundle.putString("url",
							"WSGuestService.asmx/getLASectionInfo");
				} else if (parentFunction.equalsIgnoreCase("Recreation")) {
					bundle.putString("url",
							"WSGuestService.asmx/getRecreationSectionInfo");
				} else if (parentFunction.equalsIgnoreCase("Dining")) {
					bundle.putString("url",
							"WSDiningService.asmx/getRestaurantById");
					bundle.putBoolean("forDining", true);
				}

				// Phones use the title as the page name and the large image, unlike the tablet
				// branch.
				bundle.putString("name", menu.title);
				bundle.putString("sectionId", menu.id);
				bundle.putString("cardImage", menu.imageLarge);
				bundle.putBoolean("overrideAuthentication",
						menu.overrideAuthentication);

				InfoFragment fragment = new InfoFragment();
				fragment.setArguments(bundle);

				phoneNavigateFragment(fragment);
			} else if (parentFunction.equalsIgnoreCase("Housekeeping")) {
				if (menu.systemFunction.equalsIgnoreCase("Laundry/Valet")) {
					Intent intent = new Intent(context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.LAUNDRY_VALET);
					intent.putExtra("overrideAuthentication",
							menu.overrideAuthentication);
					context.startActivity(intent);
				} else if (menu.systemFunction.equalsIgnoreCase("Request Items")) {
					Intent intent = new Intent(context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.REQUEST_ITEM);
					intent.putExtra("overrideAuthentication",
							menu.overrideAuthentication);
					context.startActivity(intent);
				} else {
					showRequest(menu.systemFunction, menu.id, menu.imageLarge,
							menu.overrideAuthentication);
				}
			} else if (parentFunction.equalsIgnoreCase("Transportation")) {
				if (menu.systemFunction.equalsIgnoreCase("Flight Information")) {
					// The phone version takes the title in its constructor, since no header is
					// passed to a host pane.
					FlightStatsFragment fragment = new FlightStatsFragment(
							menu.title);
					phoneNavigateFragment(fragment);
				} else if (menu.systemFunction
						.equalsIgnoreCase("Airline Information")) {
					// As on tablets, the item shows its boarding details only when it is a
					// PassBoardingInfo with a non-empty detail list. Otherwise the empty list makes
					// the page load the full transportation menu.
					boolean hasDetail = menu instanceof PassBoardingInfo
							&& ((PassBoardingInfo) menu).passBoardingDetail != null
							&& ((PassBoardingInfo) menu).passBoardingDetail.size() > 0;
					List<GenericMenu> menus = new ArrayList<GenericMenu>();
					if (hasDetail) {
						menus.addAll(((PassBoardingInfo) menu).passBoardingDetail);
					}

					Bundle bundle = new Bundle();
					// The endpoint and systemFunction follow hasDetail. For example, a
					// PassBoardingInfo with two details sends both items plus the LA menus path,
					// while a plain item sends an empty list, "Transportation" and the
					// transportation menus path.
					bundle.putString("url", hasDetail ? "WSGuestService.asmx/getUserLAMenus"
							: "WSTransportationService.asmx/getUserTransportationMenus");
					bundle.putString("systemFunction", hasDetail ? menu.systemFunction : "Transportation");
					bundle.putString("menuId", menu.id);
					bundle.putString("title", menu.title);
					bundle.putParcelableArrayList("menus",
							(ArrayList<? extends Parcelable>) menus);

					PhoneSubMenuFragment fragment = new PhoneSubMenuFragment();
					fragment.setArguments(bundle);
					fragment.setImage(menu.imageLarge);
					phoneNavigateFragment(fragment);
				} else if (menu.systemFunction.equalsIgnoreCase("Luxury")) {
					// The named transportation items use the large image. The catch-all below uses
					// the extra-large one.
					showRequest(menu.systemFunction, menu.id, menu.imageLarge,
							menu.overrideAuthentication);
				} else if (menu.systemFunction.equalsIgnoreCase("Railway")) {
					showRequest(menu.systemFunction, menu.id, menu.imageLarge,
							menu.overrideAuthentication);
				} else if (menu.systemFunction
						.equalsIgnoreCase("Airport Shuttle")) {
					showRequest(menu.systemFunction, menu.id, menu.imageLarge,
							menu.overrideAuthentication);
				} else if (menu.systemFunction.equalsIgnoreCase("Rent A Car")) {
					showRequest(menu.systemFunction, menu.id, menu.imageLarge,
							menu.overrideAuthentication);
				} else if (menu.systemFunction.equalsIgnoreCase("Taxi")) {
					showRequest(menu.systemFunction, menu.id, menu.imageLarge,
							menu.overrideAuthentication);
				} else {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				}
			} else if (parentFunction.equalsIgnoreCase("Dining")) {
				// Only "DiningStore" opens the store here. Other dining values except DiningInfo
				// become request dialogs.
				if (menu.systemFunction.equalsIgnoreCase("DiningStore")) {
					Intent intent = new Intent(context, StoreIceActivity.class);
					intent.putExtra("title", menu.title);
					intent.putExtra("storeType", StoreType.DINING);
					intent.putExtra("overrideAuthentication",
							menu.overrideAuthentication);
					context.startActivity(intent);
				} else if (menu.systemFunction.equalsIgnoreCase("DiningInfo")) {
					Bundle bundle = new Bundle();
					bundle.putString("url",
							"WSDiningService.asmx/getRestaurantById");
					// Same endpoint and flags as the tablet DiningInfo case, with the phone's
					// title and large image.
					bundle.putString("name", menu.title);
					bundle.putString("sectionId", menu.id);
					bundle.putString("cardImage", menu.imageLarge);
					bundle.putBoolean("forDining", true);
					bundle.putBoolean("overrideAuthentication",
							menu.overrideAuthentication);

					InfoFragment fragment = new InfoFragment();
					fragment.setArguments(bundle);

					phoneNavigateFragment(fragment);
				} else {
					showRequest(menu.systemFunction, menu.id,
							menu.imageXLarge, menu.overrideAuthentication);
				}
			} else if (menu.systemFunction.equalsIgnoreCase("Comment Card")) {
				Bundle bundle = new Bundle();
				// The comment card dialog only gets an image; the phone uses the large variant.
				bundle.putString("cardImage", menu.imageLarge);

				CommentCardDialogFragment fragment = new CommentCardDialogFragment();
				fragment.setArguments(bundle);
				showDialog(fragment, "CommentCardDialogFragment");
			} else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
				// Custom items reuse the request dialog, with the system function as both its type
				// and its systemFunction.
				showRequest(menu.systemFunction, menu.id, menu.imageLarge,
						menu.overrideAuthentication);
			} else {
				IceLogger.d(TAG,
						menu.title + " is not supported in this version.");
			}
		}
	}

	/**
	 * Opens a fragment in the tablet's menu column (weight 2.0). The fragment gets a forwarding
	 * listener, so panes it opens later reach the same host listener. When the listener is null
	 * (phone constructor) nothing is shown.
	 */
	private void tabletNavigateFragmentMenu(BaseIceFragment fragment,
			String title, String image) {
		if (changeFragmentListener != null) {
			fragment.setChangeFragmentListener(new ChangeFragmentListener() {

				@Override
				public void changeFragment(BaseIceFragment fragment,
						String title, String image, float weight) {
					// Re-checked inside the callback because it runs later, from the child
					// fragment.
					if (changeFragmentListener != null) {
						changeFragmentListener.changeFragment(fragment, title,
								image, weight);
					}
				}
			});
			changeFragmentListener.changeFragment(fragment, title, image, 2.0f);
		}
	}

	/**
	 * Same forwarding as the menu variant, but uses weight 3.0 for the wider content pane.
	 */
	private void tabletNavigateFragmentContent(BaseIceFragment fragment,
			String title, String image) {
		if (changeFragmentListener != null) {
			fragment.setChangeFragmentListener(new ChangeFragmentListener() {

				@Override
				public void changeFragment(BaseIceFragment fragment,
						String title, String image, float weight) {
					if (changeFragmentListener != null) {
						changeFragmentListener.changeFragment(fragment, title,
								image, weight);
					}
				}
			});
			changeFragmentListener.changeFragment(fragment, title, image, 3.0f);
		}
	}

	/**
	 * Builds the common request dialog. typeString is stored under both "type" and
	 * "systemFunction", and the flag is passed as "overrideAuthentication".
	 */
	private void showRequest(String typeString, String menuId,
			String menuImage, boolean overrideAccessCode) {
		Bundle bundle = new Bundle();
		bundle.putString("type", typeString);
		bundle.putString("systemFunction", typeString);
		bundle.putString("menuId", menuId);
		bundle.putString("cardImage", menuImage);
		bundle.putBoolean("overrideAuthentication", overrideAccessCode);

		RequestDialogFragment fragment = new RequestDialogFragment();
		fragment.setArguments(bundle);

		showDialog(fragment, "RequestDialogFragment");
	}

	/**
	 * Uses the framework FragmentManager of the hosting Activity; the tag lets the dialog be found
	 * later.
	 */
	private void showDialog(BaseIceDialogFragment fragment, String tag) {
		fragment.show(((Activity) context).getFragmentManager(), tag);
	}

	/**
	 * Gives the new fragment a listener that forwards its own pushes, with the bitmap it supplies,
	 * to the host stack. It then pushes the fragment itself with the bitmap captured at
	 * construction. Without a phone listener both steps do nothing.
	 */
	private void phoneNavigateFragment(BaseIceFragment fragment) {
		fragment.setPhoneFragmentStackListener(new PhoneFragmentStackListener() {

			@Override
			public void pushFragment(BaseIceFragment fragment,
					Bitmap currentVisibleBitmap) {
				if (phoneFragmentStackListener != null) {
					phoneFragmentStackListener.pushFragment(fragment,
							currentVisibleBitmap);
				}
			}
		});

		if (phoneFragmentStackListener != null) {
			phoneFragmentStackListener.pushFragment(fragment,
					currentVisibleBitmap);
		}
	}

	private void showPayWall(GenericMenu menu) {
		Bundle bundle = new Bundle();
		// The whole item is passed as a Parcelable, so the paywall can hand it back unchanged.
		bundle.putParcelable("menu", menu);

		PayWallDialogFragment fragment = new PayWallDialogFragment();
		fragment.setArguments(bundle);
		// The callback listener uses the tablet constructor, but its determineMenuAction is
		// overridden to call this instance's checkMenu. An item released by the paywall therefore
		// still goes through the PIN check and navigates with this listener's own fields,
		// including the phone stack listener.
		fragment.setMenuListener(new MenuItemClickListener(context, parentFunction, changeFragmentListener) {
			@Override
			public void determineMenuAction(GenericMenu payWallMenu) {
				MenuItemClickListener.this.checkMenu(payWallMenu);
			}
		});
		// Shown through a new transaction rather than showDialog; show commits that transaction
		// itself.
		fragment.show(((Activity) context).getFragmentManager()
				.beginTransaction(), "PayWallDialogFragment");
	}
}
