/*
 * Shows a dimmed premium-upgrade dialog that lists premium menus fetched in the background and
 * lets the guest buy premium with one post to the guest-user service. onCreate reads the optional
 * "menu" argument, onCreateView inflates the layout through the base class and styles the window,
 * and loadFragment binds every view and starts the menu fetch. setIceDescriptions writes to
 * upgradeButton, title and description, which only loadFragment assigns, so it must run after
 * loadFragment. After a successful purchase the dialog dismisses itself and passes the stored menu
 * to whichever listeners are set.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.ExpandedGridView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.PremiumMenuAdapter;
import com.tornelia.icedroidplus.core.domain.CardMenu;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.IMenuClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.IMenuItemClickListener;

import java.util.List;

import org.json.JSONException;

public class PayWallDialogFragment extends BaseIceDialogFragment {
	public static final String TAG = "PayWallDialogFragment";
	
	private Button closeButton;
	private ButtonPlus upgradeButton;
	private ProgressBar upgradeProgress;
	
	/**
	 * Read from the "menu" argument in onCreate; stays null without arguments, and then a
	 * successful purchase triggers no listener at all.
	 */
	public GenericMenu menu;
	
	private ScrollView content;
	private ExpandedGridView menuGrid;
	private ProgressBar progress;
	private TextViewPlus title;
	private TextViewPlus description;
	
	public IMenuItemClickListener menuItemListener;
	public IMenuClickListener menuClickListener;
	
	/**
	 * The two overloads fill separate fields, so both listeners can be set at once, and on success
	 * each of them is called with the same menu.
	 */
	public void setMenuListener(IMenuItemClickListener listener) {
		this.menuItemListener = listener;
	}
	
	public void setMenuListener(IMenuClickListener listener) {
		this.menuClickListener = listener;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	this.menu = getArguments().getParcelable("menu");
        }
	}
	
	@Override
	protected void setIceDescriptions() {	
		// The price is appended only when the hotel supplies a non-empty unlock price; otherwise
		// the label is shown alone. For a price string "4.99" the text becomes the label, then " -
		// ", then the currency string that Money produces.
		if (!Utility.isStringNullOrEmpty(HotelInformation.getInstance().premiumUnlockPrice)) {
			Money upgradePrice = new Money(HotelInformation.getInstance().premiumUnlockPrice);
			upgradeButton.setText(IceDescriptions.get("premium", "payLabel")+(upgradePrice != null ? " - "+upgradePrice.toCurrencyString() : ""));
		} else {
			upgradeButton.setText(IceDescriptions.get("premium", "payLabel"));
		}
		title.setText(IceDescriptions.get("premium", "titleText"));
		description.setText(IceDescriptions.get("premium", "descriptionText"));
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, R.layout.pay_wall_dialog_fragment_layout);
		
		/* Dim background */
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
	    // dimAmount takes effect only together with FLAG_DIM_BEHIND, set next. The value 0.90
	    // darkens what lies behind the dialog by 90%.
	    lp.dimAmount = 0.90f;
	    getDialog().getWindow().setAttributes(lp);
	    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    // With a transparent window background, only the inflated layout's own drawables show
	    // around the content.
	    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        
	    // Outside touches do not close the dialog, so it closes through the close button or after
	    // a successful purchase.
	    getDialog().setCanceledOnTouchOutside(false);
		
        return this.view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((ViewGroup) this.getView()).removeAllViewsInLayout();
		this.view = LayoutInflater.from(getActivity()).inflate(R.layout.pay_wall_dialog_fragment_layout, (ViewGroup) this.getView());
		// loadFragment rebinds every field to the new views and starts the menu fetch again.
		this.loadFragment();
	}
	
	@Override
	protected void loadFragment() {
		
		this.closeButton = (Button) view.findViewById(R.id.paywall_close);
		this.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		this.upgradeButton = (ButtonPlus) view.findViewById(R.id.paywall_upgrade);
		this.upgradeButton.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		this.upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onPreExecute swaps the upgrade button for a spinner, so the guest cannot start a
				// second purchase while one is still running.
				new AsyncTask<Object, Object, Boolean>() {
					@Override
					protected void onPreExecute() {
						upgradeButton.setVisibility(View.INVISIBLE);
						upgradeProgress.setVisibility(View.VISIBLE);
					}
					
					@Override
					protected Boolean doInBackground(Object[] params) {
						JSONBuilder b = new JSONBuilder();
						b.addField("guestId", GuestUserInfo.getInstance().guestUserId);
						
						ServiceResponse resp = Utility.post(GlobalSettings.getInstance().icsUrl+"WSGuestUser.asmx/GuestPurchasePremium", b.toString());
						
						// A successful response alone is not enough: the task returns true only if
						// the refreshed GuestUserInfo reports premium as allowed. A JSONException
						// while parsing falls through to false.
						if (resp.success()) {
							try {
								GuestUserInfo.getInstance().updateObjectFromJson(resp.mResponse);
								
								return GuestUserInfo.getInstance().isPremiumAllowed();
							} catch (JSONException e) {
							}
						}
						
						return false;
					}
					
					@Override
					protected void onPostExecute(Boolean success) {
						// On success the dialog dismisses before the listeners run. On failure the
						// spinner is removed and the button is shown again so the guest can retry.
						if (success) {
							dismiss();
							if (menuItemListener != null && menu != null) {
								menuItemListener.determineMenuAction(menu);
							}
							if (menuClickListener != null && menu != null) {
								menuClickListener.determineMenuAction(menu);
							}
						} else {
							upgradeProgress.setVisibility(View.GONE);
							upgradeButton.setVisibility(View.VISIBLE);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		// The button is hidden on devices that are not in-room devices and for guests whose
		// payment is blocked. The menu list still loads in both cases.
		if (!GlobalSettings.getInstance().isInRoomDevice || GuestUserInfo.getInstance().paymentBlocked) {
			this.upgradeButton.setVisibility(View.INVISIBLE);
		}
		
		content = (ScrollView) view.findViewById(R.id.paywall_content);
		// The hardware layer makes the alpha fade on this view cheaper.
		content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		menuGrid = (ExpandedGridView) view.findViewById(R.id.paywall_menus);
		progress = (ProgressBar) view.findViewById(R.id.paywall_progress);
		upgradeProgress = (ProgressBar) view.findViewById(R.id.paywall_upgradeprogress);
		
		title = (TextViewPlus) view.findViewById(R.id.paywall_title);
		description = (TextViewPlus) view.findViewById(R.id.paywall_description);
		
		// This task loads the premium menu cards for the guest's language and device; it returns
		// null when the response fails.
		new AsyncTask<Object, Object, List<GenericMenu>>() {
			@Override
			protected List<GenericMenu> doInBackground(Object[] params) {
				JSONBuilder b = new JSONBuilder();
				b.addField("guestId", GuestUserInfo.getInstance().guestUserId);
				b.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				b.addField("device", GlobalSettings.getInstance().deviceId);
				
				ServiceResponse resp = Utility.post(GlobalSettings.getInstance().icsUrl+"IceService.asmx/GetAllMenuCards", b.toString());
				
				if (resp.success()) {
					return CardMenu.parseJsonForPremium(resp.mResponse);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(List<GenericMenu> resp) {
				// The result is skipped when it is null or the fragment has no activity anymore.
				// In that case the progress bar stays visible and the content view is left as it
				// was.
				if (resp != null && getActivity() != null) {
					progress.setVisibility(View.GONE);
					menuGrid.setAdapter(new PremiumMenuAdapter(getActivity(), resp));
					
					// The content starts fully transparent and animates to alpha 1 once the grid
					// has its adapter.
					content.setAlpha(0.0f);
					content.setVisibility(View.VISIBLE);
					content.animate().alpha(1.0f);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
