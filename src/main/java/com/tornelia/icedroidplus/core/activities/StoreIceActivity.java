/*
 * Runs a store screen for the StoreType passed in the intent. It creates a fresh cart, shows the
 * first fragment for that type, and loads the store's info in the background into static fields.
 * Child fragments are swapped in through a change-fragment listener that adds each one to the back
 * stack and pushes its title on titleStack; on tablets a back button pops both together. Cart
 * changes drive a fading toast, an optional prompt dialog and the order button label. The order
 * button opens the order dialog once store info has loaded, and leaving with items in the cart
 * first asks to clear it.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreInfo;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreRemotePages;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemsFragment;
import com.tornelia.icedroidplus.core.fragments.StoreMenusFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StorePromptDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreUpsellDialogFragment;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;

import java.math.BigDecimal;
import java.util.Stack;

public class StoreIceActivity extends BaseIceActivity {

	public static final String TAG = "StoreIceActivity";

	/**
	 * Replaced by a new cart on every onCreate; because it is static, any class can reach it
	 * without a reference to the activity.
	 */
	public static IceStoreCartManager CART;

	public static StoreType STORE_TYPE;
	
	public static String CUSTOM_STORE_MENU_ID;

	/**
	 * Filled by the background task started in onCreate; onPostExecute copies its leadTime into
	 * CART.
	 */
	public static StoreInfo STORE_INFO;

	/**
	 * Changed only after store info loads: it is set from the delivery options link, or set to
	 * null when there is no link; a failed fetch of that link leaves the earlier value.
	 */
	public static StoreRemotePages STORE_DELIVERY_INFO;


	/**
	 * CART calls this with the changed item and two flags: toast shows the fading "+ name - price"
	 * line, and showPrompt allows the prompt dialog once the cart holds more than one item.
	 */
	private IceStoreCartManager.OnItemsChangedListener onCartChangedListener = new IceStoreCartManager.OnItemsChangedListener() {
		@Override
		public void onItemsChanged(StoreItem item, boolean toast, boolean showPrompt) {
			if (item != null && toast) {
				// compareTo returns 1 only for a total above zero; a total of 0 shows the
				// complimentary label in place of a price.
				if (item.getItemTotalPrice().value.compareTo(new BigDecimal(0)) == 1) {
					cartToast.setText("+ " + item.name + " - " + item.getItemTotalPrice().toCurrencyString());
				} else {
					cartToast.setText("+ " + item.name + " - " + IceDescriptions.get("currency", "complimentaryItemLabel"));
				}
				cartToast.animate().setStartDelay(0).setListener(new SimpleAnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The listener is cleared so that the fade-out's own end event does not run
						// this again. Each new toast fades in, then fades out after 3 seconds.
						cartToast.animate().setListener(null).setStartDelay(3000).alpha(0);
					}
				}).alpha(1);
			}
			if (CART.getItemCount() > 1 && showPrompt) {
				StorePromptDialogFragment fragment = new StorePromptDialogFragment();
				fragment.show(((Activity) context).getFragmentManager(), fragment.getTag());
			}
			order.setText(IceDescriptions.get("stores", "orderLabel") + " " + "(" + IceNumberManager.formatNumber(CART.getItemCount()) + ")");
			// This listener only enables the button; it is disabled in getViews when the cart
			// starts empty and after the cart is cleared in finish.
			if (CART.getItemCount() > 0) {
				order.setEnabled(true);
			}
		}
	};

	private ImageButton close, back;
	private TextViewPlus title;
	private TextViewPlus cartToast;
	private ButtonPlus order;

	private Stack<String> titleStack;

	/**
	 * Carried values from previously launched activity
	 */
    private String initialTitle;
	private boolean overrideAuthentication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent must carry a storeType extra; a null STORE_TYPE makes the switch below throw
		// NullPointerException.
		STORE_TYPE = (StoreType) getIntent().getSerializableExtra("storeType");

		// CART is built before the base onCreate and pushTitle runs after it: getViews and
		// setListeners read CART, and pushTitle writes to the title view found in getViews.
		CART = new IceStoreCartManager(StoreIceActivity.this, STORE_TYPE);
		super.onCreate(savedInstanceState, R.layout.store_activity_layout);

		initialTitle = getIntent().getStringExtra("title");
		// This first push needs a non-null title extra, because a null title makes pushTitle peek
		// an empty stack, which throws EmptyStackException.
		pushTitle(initialTitle);
		overrideAuthentication = getIntent().getBooleanExtra("overrideAuthentication",false);

		/**
		 * Pick the first fragment for this store type
		 */
		BaseIceFragment fragment = null;
		switch (STORE_TYPE) {
		case REQUEST_ITEM:
            fragment = new StoreItemsFragment();
            break;
		case CUSTOM:
            CUSTOM_STORE_MENU_ID = getIntent().getStringExtra("menuId");
            fragment = new StoreMenusFragment();
            break;
		case DINING:
		case SPA:
		case LAUNDRY_VALET:
			fragment = new StoreMenusFragment();
			break;
        // Other store types leave the fragment null, so nothing is placed in the container.
        default:
            break;
		}
		if (fragment != null) {
			// Each child replaces the current fragment with a fade and joins the back stack, so
			// there is one back-stack entry for each title pushed after the first.
			fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener() {
				@Override
				public void changeFragment(BaseIceFragment fragment, String titleText, String image, float size) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.animator.fragment_fade_in, R.animator.fragment_fade_out);
					transaction.replace(R.id.storeactivity_fragment, fragment).addToBackStack(null);
					transaction.commit();
					if (Utility.isTabletDevice(StoreIceActivity.this)) {
						close.setVisibility(View.GONE);
						back.setVisibility(View.VISIBLE);
					}

					pushTitle(titleText);
				}
			});

			// The first fragment is not added to the back stack, so popping never removes it and
			// the entry count reaches zero when only it is showing.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.storeactivity_fragment, fragment);
			transaction.commit();
		}

		/*
		 * Load the store information and, if there is a delivery options
		 * link, the delivery info in the background.
		 */
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				JSONBuilder builder = new JSONBuilder();
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				builder.addField("device", GlobalSettings.getInstance().deviceId);

				// CUSTOM stores also send the menu id read from the intent in the switch above.
				if (STORE_TYPE.equals(StoreType.CUSTOM)){
                    builder.addField("mainMenuId",CUSTOM_STORE_MENU_ID);
                }

				// A blocking post on the pool thread to icsUrl plus the store type's path.
				ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + STORE_TYPE.getStoreUrl(), builder.toString());
				// If the request fails, STORE_INFO is cleared, so no earlier store's values stay in
				// use. doneWithOrder relies on STORE_INFO being non-null.
				if (response.success()) {
					STORE_INFO = StoreInfo.parseJson(response.mResponse);
					if (STORE_INFO.deliveryOptionsLink != null) {
						ServiceResponse response2 = Utility.get(STORE_INFO.deliveryOptionsLink);
						if (response2.success()) {
							STORE_DELIVERY_INFO = StoreRemotePages.parseJson(response2.mResponse);
						}
					} else {
						IceLogger.d(TAG, "No poolside delivery :(");
						STORE_DELIVERY_INFO = null;
					}
				} else {
					STORE_INFO = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// onPostExecute runs on the main thread after doInBackground, so leadTime reaches
				// the cart only once store info has parsed.
				if (STORE_INFO != null) {
					if (CART != null) {
						CART.leadTime = STORE_INFO.leadTime;
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onBackPressed() {
		// close and back are set only on tablets, and isTabletDevice is checked first, so back is
		// never read on phones, where it is null; otherwise the default handling calls finish and
		// its clear-cart check.
		if (Utility.isTabletDevice(StoreIceActivity.this) && back.getVisibility() == View.VISIBLE) {
			getFragmentManager().popBackStackImmediate();
			popTitle();

			// Zero entries means only the first fragment is showing, so close takes the place of
			// back again.
			if (getFragmentManager().getBackStackEntryCount() == 0) {
				back.setVisibility(View.GONE);
				close.setVisibility(View.VISIBLE);
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish(){
		// With items in the cart, closing waits for the dialog: cancel keeps the activity open,
		// and the red button empties the cart and calls super.finish directly so this check does
		// not run again.
		if(CART.getItemCount()>0){
			final IceDialog iceDialog = new IceDialog(this);
			
			iceDialog.setMessage(IceDescriptions.get("stores", "clearCartConfirmationText"));

			iceDialog.setGrayButton(IceDescriptions.get("stores", "cancelLabel"));
			iceDialog.setGrayButtonClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					iceDialog.dismiss();
				}
			});
			iceDialog.setRedButton(IceDescriptions.get("stores", "clearOrderLabel"));
			iceDialog.setRedButtonClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					CART.clearCart();
					if(CART.getItemCount()==0){
						order.setEnabled(false);
					}
					iceDialog.dismiss();
					StoreIceActivity.super.finish();
				}
			});
			iceDialog.show();
		}else{
			super.finish();
		}
	}

	@Override
	protected void getViews() {
		findViewById(R.id.storeactivity_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		findViewById(R.id.storeactivity_fragment).setBackgroundDrawable(mTheme.colorServicesBgGradient(context));


		title = (TextViewPlus) findViewById(R.id.storeactivity_title);
		cartToast = (TextViewPlus) findViewById(R.id.storeactivity_carttoast);

		order = (ButtonPlus) findViewById(R.id.storeactivity_order);
		order.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		if (CART.getItemCount() == 0) {
			order.setEnabled(false);
		}

		// On phones close and back are never looked up and stay null.
		if (Utility.isTabletDevice(StoreIceActivity.this)) {
			close = (ImageButton) findViewById(R.id.storeactivity_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));

			back = (ImageButton) findViewById(R.id.storeactivity_back);
			back.setImageDrawable(mTheme.navBackButtonSelector(context));
		} else {
			findViewById(R.id.storeactivity_ordercontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		}
	}

	@Override
	protected void setListeners() {
		order.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doneWithOrder();
			}
		});
		// Registered on the static CART and removed in onDestroy, so the listener stays attached
		// only while this activity lives.
		CART.addOnItemsChangedListeners(onCartChangedListener);

		if (Utility.isTabletDevice(StoreIceActivity.this)) {
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	@Override
	protected void setIceDescriptions() {
		order.setText(IceDescriptions.get("stores", "orderLabel") + " " + "(" + IceNumberManager.formatNumber(CART.getItemCount()) + ")");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CART.removeOnItemsChangedListeners(onCartChangedListener);
	}


	/**
	 * Push title to the stack
	 * Handles null input by using the last item in the stack
     */
	private void pushTitle(String titleText){
		if(titleStack==null){
			titleStack = new Stack<>();
		}
		/**
		 * handle null values by reusing the last title
		 */
		if(titleText==null){
			// A null title reuses the current top, e.g. stack [Dining] plus null gives [Dining,
			// Dining], so a later pop still shows Dining.
			titleText = titleStack.peek();
			IceLogger.d(TAG,"value was null, using: " + titleText);
		}

		IceLogger.d(TAG,"pushing value: " + titleText);

		title.setText(IceHtmlRenderer.fromHtml(titleText));
		titleStack.push(titleText);
	}

	/**
	 * Pop the last title, and assign to the *current* title
	 */
	private void popTitle(){
		// Needs at least two entries: [Store, Mains] pops Mains and shows Store, while a single
		// entry leaves the stack empty and peek throws EmptyStackException.
		String poppedValue = titleStack.pop();
		IceLogger.d(TAG,"popping value: " + poppedValue);
		title.setText(titleStack.peek());
	}

	public void popToBaseTitle(){
		// Keeps only the bottom entry, e.g. [Store, Mains, Pasta] becomes [Store]; the fragment
		// back stack is not touched, and an empty stack makes get(0) throw.
		String poppedValue = titleStack.get(0);
		titleStack.clear();
		titleStack.push(poppedValue);
		title.setText(poppedValue);
	}

	/******
	 * Shows the order dialog, and for dining stores with items in the cart
	 * also the upsell dialog.
	 */
	public void doneWithOrder() {
		if (STORE_INFO != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("overrideAuthentication", overrideAuthentication);
            final StoreOrderDialogFragment fragment = new StoreOrderDialogFragment();
            fragment.setArguments(bundle);
            fragment.setOnIceDialogDismissListener(new BaseIceDialogFragment.OnIceDialogDismissListener() {
                @Override
                public void onDismiss() {
                    // The cart is cleared first, so the finish that follows finds zero items and
                    // skips the clear-cart dialog.
                    if (fragment.orderComplete) {
                        CART.clearCart();
                        StoreIceActivity.this.finish();
                    }
                }
            });
            fragment.show(getFragmentManager(), "StoreOrderDialogFragment");

            // Dining stores with items in the cart also show the upsell dialog right after the
            // order dialog.
            if (CART.getItemCount() > 0 && STORE_TYPE.equals(StoreType.DINING)) {
                StoreUpsellDialogFragment upsellFragment = new StoreUpsellDialogFragment();
                upsellFragment.show(getFragmentManager(), "StoreUpsellDialogFragment");
            }
        }
	}
}
