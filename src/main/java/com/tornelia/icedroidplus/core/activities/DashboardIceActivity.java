/*
 * Runs the dashboard screen. getViews binds the layout's views. When the dashboard is enabled it
 * also installs the time, weather and, optionally, radio fragments. setListeners then uses those
 * bound views to fade in overlays that host the messages, settings and language fragments, and to
 * launch room controls or the main menu. dashboardSessionListener is registered at the end of
 * getViews and removed in onDestroy; it posts guest name, room number and unread-count changes to
 * the UI thread. The battery listener runs from onResume to onPause, and onNewIntent turns timeout
 * flags into window dimming or a dark overlay.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestSidInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.fragments.AlarmTimeDisplayFragment;
import com.tornelia.icedroidplus.core.fragments.LanguagesFragment;
import com.tornelia.icedroidplus.core.fragments.MessagesFragment;
import com.tornelia.icedroidplus.core.fragments.RadioFragment;
import com.tornelia.icedroidplus.core.fragments.SettingsFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherFragment;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.gcm.GCMRegistrar;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.TransitionUtils;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.BatteryStatusMonitor;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnLanguageSelectedListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;
import com.squareup.picasso.Picasso;

public class DashboardIceActivity extends BaseIceActivity {
	/**
	 * Serves as the log tag, as the owner key passed to the battery monitor and as the caller tag
	 * given to Session.update.
	 */
	public static final String TAG = "DashboardIceActivity";
	
	private RelativeLayout dashboardGradient;
	private RelativeLayout lockScreenGradient;
	private LinearLayout content;
	private TextViewPlus guestName;
	private LinearLayout roomControlsLayout;
	private TextViewPlus roomControlsLabel;
	private TextViewPlus roomNumber;
	private ImageView roomControls;
	private ButtonPlus settingsButton;
	private ButtonPlus messagesButton;
	private RelativeLayout messagesOverlay;
	private RelativeLayout settingsOverlay;
	private RelativeLayout languageOverlay;
	private ImageButton messagesClose;
	private ImageButton settingsClose;
	private ImageButton languageClose;
	private LinearLayout languageButton;
    
    private TextViewPlus roomLabel;
    
	// Main menu properties
	private LinearLayout mainMenuLayout;
	private TextViewPlus mainMenuLabel;
	private ImageView mainMenuButton;
	private ImageView backgroundImage;
	private ListView languagesListView;
	/**
	 * Greeting prefix, refreshed in setIceDescriptions and again on each successful user update
	 * before being joined to the guest name.
	 */
	private String welcomeMessage = "";
	
    // Dashboard modules
	private AlarmTimeDisplayFragment timeFragment;
    private WeatherFragment weatherFragment;
    private RadioFragment radioFragment;
    private String tempCtext;
    private String tempFtext;
	private ImageView batteryLevelIndicator;
	private ImageView batteryChargeIndicator;

	private LinearLayout radioFragmentLayout;

	private FrameLayout radioFragmentFrame;

	private LinearLayout weatherAndRadioLayout;

	private RelativeLayout floatingDashboardBottomBar;

	/**
	 * Bound only when the dashboard is enabled; the session callbacks check dashboardEnabled
	 * before touching it.
	 */
	private TextViewPlus messageCountIndicator;
	/**
	 * Raised to 0.9 alpha on a complete timeout when darkOnTimeout is set, and faded back to 0 by
	 * any user interaction.
	 */
	private LinearLayout dimOverlay;

	private ImageView languageFlag;

	private TextViewPlus languageName;

	private PopupWindow languagePw;

	private ImageView logo;

	private PropertyLanguage selectedLanguage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes the dashboard layout to the base class instead of setting the content view here.
		super.onCreate(savedInstanceState, R.layout.dashboard);

		// Set the temperature scale if it hasn't been
		String users_preferred_weather_unit = IceCache.get(context, "users_preferred_weather_unit", null);
		if (users_preferred_weather_unit == null) {
			Utility.setDefaultTempScale(context);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Cleared when the activity is being kept across a configuration change. finish sets it to
		// true, so the flag is only set on a real finish.
		killRadio = false;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		// Clear the dim overlay
		dimOverlay.animate().alpha(0.0f);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
        // On in-room devices a new intent first drops any open fragments and the alarm and
        // radio-station dialogs, so the dashboard comes back without leftover popups.
        if (GlobalSettings.getInstance().isInRoomDevice) {
	        clearFragments();
	
	        DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("AlarmSettingDialogFragment");
	        if (dialog != null) {
	        	dialog.dismiss();
	        }
	        
	        dialog = (DialogFragment)getFragmentManager().findFragmentByTag("RadioStationDialogFragment");
	        if (dialog != null) {
	        	dialog.dismiss();
	        }
        }
        
    	// With no "timeoutFlag" extra the value defaults to FLAG_TIMEOUT, which restarts the window
    	// timer. FLAG_COMPLETE_TIMEOUT turns the dim level off and may darken the overlay, and any
    	// other value sets the full dim level.
    	int timeoutFlag = intent.getIntExtra("timeoutFlag", IceTimeoutManager.FLAG_TIMEOUT);
    	if ( timeoutFlag == IceTimeoutManager.FLAG_TIMEOUT ) {
    		IceTimeoutManager.getInstance().startWindowTimer(this, getWindow());
    	} else if (timeoutFlag == IceTimeoutManager.FLAG_COMPLETE_TIMEOUT) {
    		IceTimeoutManager.getInstance().setDimLevel(this, getWindow(), IceTimeoutManager.DIM_LEVEL_OFF);
    		
    		// Show the dim overlay
    		if (GlobalSettings.getInstance().darkOnTimeout) {
    			// At 0.9 the dashboard stays faintly visible under the overlay until
    			// onUserInteraction fades it out.
    			dimOverlay.animate().alpha(0.9f);
    		} else {
    			// Just make sure it is hidden
    			dimOverlay.animate().alpha(0);
    		}
    		
    	} else {
    		IceTimeoutManager.getInstance().setDimLevel(this, getWindow(), IceTimeoutManager.DIM_LEVEL_FULL);
    	}
	}

	@Override
	protected void getViews() {
		dashboardGradient = ButterKnife.findById(this, R.id.dashboard_dashboardgradient);
		dashboardGradient.setBackgroundDrawable(mTheme.dashboardGradientBg(context));
		
		content = ButterKnife.findById(this, R.id.dashboard_content);
		
		lockScreenGradient = ButterKnife.findById(this, R.id.dashboard_lockscreengradient);
		lockScreenGradient.setBackgroundDrawable(mTheme.lockscreenGradientBg(context));
		
		roomControlsLayout = ButterKnife.findById(this, R.id.dashboardlayout_roomcontrolslayout);
		roomControlsLabel = ButterKnife.findById(this, R.id.dashboardlayout_roomcontrolslabel);
		roomControls = ButterKnife.findById(this, R.id.dashboardlayout_roomcontrolsbutton);
		roomControls.setBackgroundDrawable(mTheme.roomControlsMainButtonBg(context));
		// The room-controls views are bound even when hidden, because setListeners attaches a
		// click listener to roomControls unconditionally.
		roomControlsLayout.setVisibility(GlobalSettings.getInstance().roomControlsEnabled ? View.VISIBLE : View.GONE);
		
		floatingDashboardBottomBar = ButterKnife.findById(this, R.id.dashboard_floatingbottombar);
		messagesOverlay = ButterKnife.findById(this, R.id.dashboard_messagesoverlay);
		messagesClose = ButterKnife.findById(this, R.id.dashboard_messagesclose);
		settingsOverlay = ButterKnife.findById(this, R.id.dashboard_settingsoverlay);
		settingsClose = ButterKnife.findById(this, R.id.dashboard_settingsclose);
		languageOverlay = ButterKnife.findById(this, R.id.dashboard_languageoverlay);
		languageClose = ButterKnife.findById(this, R.id.dashboard_languageclose);
		languageButton = ButterKnife.findById(this, R.id.dashboardlayout_language);
		roomLabel = ButterKnife.findById(this, R.id.dashboard_roomlabel);
        roomNumber = ButterKnife.findById(this, R.id.dashboard_roomnumber);
		
        // When disabled, only the lock-screen gradient shows and the settings and messages buttons
        // are hidden. timeFragment, weatherFragment, guestName, languageName and
        // messageCountIndicator then stay null, which is why onResume, setIceDescriptions and the
        // session listener check dashboardEnabled first.
        if (GlobalSettings.getInstance().dashboardEnabled) {
        	content.setVisibility(View.VISIBLE);
        	dashboardGradient.setVisibility(View.VISIBLE);
        	floatingDashboardBottomBar.setVisibility(View.VISIBLE);
        	lockScreenGradient.setVisibility(View.GONE);
        	timeFragment = new AlarmTimeDisplayFragment();
        	weatherFragment = new WeatherFragment();
        	radioFragment = new RadioFragment();

        	weatherAndRadioLayout = ButterKnife.findById(this, R.id.dashboard_weatherandradiolayout);
        	
            // One transaction fills every module container and is committed once at the end.
            // replace swaps out any fragment already in a container rather than stacking a second
            // one.
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.dashboard_timefragment, timeFragment);
            transaction.replace(R.id.dashboard_weatherfragment, weatherFragment);

            if (GlobalSettings.getInstance().radioEnabled) {
            	transaction.replace(R.id.dashboard_radiofragment, radioFragment);
            } else {
            	// Adjust the layout dynamically to take up more room

            	if (weatherAndRadioLayout != null) {
	            	// Height 0 with weight 0.6 lets the parent LinearLayout size the row by
	            	// weight. The 20/150/150 margins are raw pixels, since LayoutParams margins
	            	// are not density-scaled.
	            	LinearLayout.LayoutParams modifiedLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
	            	modifiedLayoutParams.weight = 0.6f;
	            	modifiedLayoutParams.topMargin = 20;
	            	modifiedLayoutParams.leftMargin = 150;
	            	modifiedLayoutParams.rightMargin = 150;
	            	
	            	weatherAndRadioLayout.setLayoutParams(modifiedLayoutParams);
            	}
            	
            	radioFragmentLayout = ButterKnife.findById(this, R.id.dashboard_radiofragmentlayout);
            	radioFragmentFrame = ButterKnife.findById(this, R.id.dashboard_radiofragment);
        		
            	// Both the wrapping layout and the frame are hidden, so no empty slot is left
            	// where the radio would sit.
            	if (radioFragmentLayout != null) {
            		radioFragmentLayout.setVisibility(View.GONE);	
            	}

            	radioFragmentFrame.setVisibility(View.GONE);
            }
            
            transaction.commit();
            
            messagesButton = ButterKnife.findById(this, R.id.dashboardlayout_messagesbutton);
            messagesButton.setBackground(mTheme.messageIconDashboard(context));
            
            settingsButton = ButterKnife.findById(this, R.id.dashboardlayout_settingsbutton);
            settingsButton.setBackground(mTheme.settingsIconDashboard(context));
            
            messageCountIndicator = ButterKnife.findById(this, R.id.messagescount);
            messageCountIndicator.setBackgroundDrawable(mTheme.messageIndicatorSelector(context));
            
            languageName = ButterKnife.findById(this, R.id.dashboardlayout_languagename);
            // Shows the language held by the inherited language field and records it in
            // selectedLanguage.
            languageName.setText(language.mDisplayName);
            
            languageFlag = ButterKnife.findById(this, R.id.dashboardlayout_languageflag);
            IceImageManager.getInstance().loadImage(this, language.mFlag, languageFlag);
            selectedLanguage = language;
            // With fewer than two languages there is nothing to switch to. A disabled view does
            // not deliver clicks, so the listener attached later never fires.
            if(PropertyLanguage.getInstance().getCount() < 2) {
            	languageButton.setEnabled(false);
            }
            guestName = ButterKnife.findById(this, R.id.dashboardlayout_guestname);
            
        } else {
        	content.setVisibility(View.GONE);
        	dashboardGradient.setVisibility(View.GONE);
            floatingDashboardBottomBar.setVisibility(View.GONE);
            lockScreenGradient.setVisibility(View.VISIBLE);
        	settingsButton = ButterKnife.findById(this, R.id.dashboardlayout_settingsbutton);
        	settingsButton.setVisibility(View.GONE);
        	
        	messagesButton = ButterKnife.findById(this, R.id.dashboardlayout_messagesbutton);
        	messagesButton.setVisibility(View.GONE);
        }
    	
		mainMenuLayout = ButterKnife.findById(this, R.id.dashboardlayout_mainmenulayout);
        mainMenuButton = ButterKnife.findById(this, R.id.dashboardlayout_mainmenubutton);
        mainMenuButton.setBackgroundDrawable(mTheme.mainMenuButtonBg(context));
        mainMenuLabel = ButterKnife.findById(this, R.id.dashboardlayout_mainmenulabel);
        // The main-menu entry is bound in both modes but shown only when guest services are
        // enabled.
        mainMenuLayout.setVisibility(GlobalSettings.getInstance().guestServicesEnabled ? View.VISIBLE : View.GONE);
        backgroundImage = ButterKnife.findById(this, R.id.dashboardlayout_backgroundimage);
        // The background always uses the first image of HomeInfo.
        IceImageManager.getInstance().loadImage(this, HomeInfo.getInstance().getImage(0), backgroundImage);
        
        batteryLevelIndicator = ButterKnife.findById(this, R.id.dashboard_batterylevelindicator);
        batteryChargeIndicator = ButterKnife.findById(this, R.id.dashboard_batterychargeindicator);
    	dimOverlay = ButterKnife.findById(this, R.id.dashboard_dimoverlay);
    	
    	logo = ButterKnife.findById(this, R.id.dashboard_logo);
    	IceImageManager.getInstance().loadImage(this, HotelInformation.getInstance().logo, logo, context.getResources().getColor(R.color.trans));
    	
	    // The listener is added before Session.update is called, so callbacks from that first
	    // update already reach this screen.
	    Session.addOnSessionUpdatedListener(dashboardSessionListener);
	    Session.update(context, true, TAG);
	}

	@Override
	protected void setListeners() {
		// Tapping the dimmed area outside the panel goes through messagesClose, so both ways of
		// closing share one sequence.
		messagesOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                messagesClose.performClick();
			}
		});
		
		messagesClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close is disabled at once so repeated taps during the fade do nothing. The
				// overlay becomes GONE only when the fade-out ends, so it stays on screen while
				// fading.
				messagesButton.setEnabled(true);
				messagesClose.setEnabled(false);
				messagesOverlay.setEnabled(false);
				
				messagesOverlay.animate().alpha(0f).setListener(new SimpleAnimatorListener(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						
						messagesOverlay.setVisibility(View.GONE);
						
						animation.removeAllListeners();
					}
				});
			}});
		
		messagesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				int containerId = R.id.dashboard_messagesfragment;
				
				// The button is disabled immediately to block double taps. The overlay and its
				// close button are enabled only when the fade-in ends, so a close cannot start
				// while the panel is still opening.
				messagesButton.setEnabled(false);
				
				Fragment newFragment = new MessagesFragment();
				String fragmentTag = "MessagesFragment";
				TransitionUtils.replaceFragment(getFragmentManager(), newFragment, containerId, fragmentTag, false, false);
				
				// The overlay must be VISIBLE before its alpha animation starts, or the fade would
				// not be seen.
				messagesOverlay.setVisibility(View.VISIBLE);
				
				messagesOverlay.animate().alpha(1f).setListener(new SimpleAnimatorListener(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						
						messagesOverlay.setEnabled(true);
						messagesClose.setEnabled(true);
						
						animation.removeAllListeners();
					}
				});
				
			}
		});

		settingsOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                settingsClose.performClick();
			}
		});
		
		settingsClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mirrors the messages close path: settingsButton is re-enabled first, and the
				// overlay hides only at the end of its fade.
				settingsButton.setEnabled(true);
				settingsClose.setEnabled(false);
				settingsOverlay.setEnabled(false);
				
				settingsOverlay.animate().alpha(0f).setListener(new SimpleAnimatorListener(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						
						settingsOverlay.setVisibility(View.GONE);						
						
						animation.removeAllListeners();
					}
				});
				
			}});
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
				int containerId = R.id.dashboard_settingsfragment;
				
				// Same open order as messages: disable the trigger, place the fragment, then fade
				// in and enable closing last.
				settingsButton.setEnabled(false);
				
				SettingsFragment settingsFragment = new SettingsFragment();					
				TransitionUtils.replaceFragment(getFragmentManager(), settingsFragment, containerId, "SettingsFragment", false, false);
				
				settingsOverlay.setVisibility(View.VISIBLE);
				
				settingsOverlay.animate().alpha(1f).setListener(new SimpleAnimatorListener(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						
						settingsOverlay.setEnabled(true);
						settingsClose.setEnabled(true);
						
						animation.removeAllListeners();
					}
				});
				
	        }
	    });
		
		languageOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The overlay forwards taps to the close button, as the messages and settings
				// overlays do.
				if(languageClose != null)
					languageClose.performClick();
			}
		});
		
		languageClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				languageButton.setEnabled(true);
				languageClose.setEnabled(false);
				languageOverlay.setEnabled(false);
				
				languageOverlay.animate().alpha(0f).setListener(new SimpleAnimatorListener(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						
						languageOverlay.setVisibility(View.GONE);						
						
						animation.removeAllListeners();
					}
				});
				
			}
		});
		languageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				languageButton.setEnabled(false);
				LanguagesFragment languageFragment = new LanguagesFragment();
				// The callback is attached before the fragment is shown, so it is in place by the
				// time a language is picked.
				languageFragment.mOnLanguageSelectedListener = new OnLanguageSelectedListener() {
					
					@Override
					public void onLanguageSelected(PropertyLanguage selectedLanguage) {
						// The parameter shadows the selectedLanguage field, so only the label, the
						// flag and the cache change here.
						languageName.setText(selectedLanguage.mDisplayName);
						IceImageManager.getInstance().loadImage(DashboardIceActivity.this, selectedLanguage.mFlag, languageFlag);
			            // Read before the new id is cached, so the comparison below uses the id
			            // that was in effect before this selection.
			            String currentLangId = PropertyLanguage.getInstance().getLanguageId(context);

			            IceCache.put(context, "language", selectedLanguage.mId);
			            // Saves whether the radio is playing at the moment of selection, alongside
			            // the new language id.
			            IceCache.put(context, "radio_status", IceRadioManager.getInstance().isPlaying());
			            
			            // Picking the language already in use only refreshes the label and flag. A
			            // different one notifies listeners, starts IceApplication with this
			            // intent's extras and finishes this activity, and finish sets killRadio.
			            if(!selectedLanguage.mId.equals(currentLangId)) {
			                PropertyLanguage.notifyLanguageChanged();
			                
			                Intent intent = new Intent(DashboardIceActivity.this, IceApplication.class);
			                intent.putExtras(getIntent());
			                
			                startActivity(intent);
			                DashboardIceActivity.this.finish();
			                
			            }
					}
				};
				
				TransitionUtils.replaceFragment(getFragmentManager(), languageFragment, R.id.dashboard_languagefragment, "LanguagesFragment", false, false);

				languageOverlay.setVisibility(View.VISIBLE);
				
				languageOverlay.animate().alpha(1f).setListener(new SimpleAnimatorListener(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						
						languageOverlay.setEnabled(true);
						languageClose.setEnabled(true);
						
						animation.removeAllListeners();
					}
				});
			}
		});
		
		roomControls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// If the room controls room isn't defined, show a dialog
		    	if (Utility.isStringNullOrEmpty(GlobalSettings.getInstance().roomControlsRoom)) {
		    		showMessageDialog(IceDescriptions.get("dashboard", "roomControlsNoRoomText"));
		    	} else {
		    		
		    		IceLogger.d(TAG, "RC Type: " + IceCache.get(context, "roomControlsTypeOverride", 0));
		    		IceLogger.d(TAG, "RC URL: " + GlobalSettings.getInstance().roomControlsUrl);
			    	// Are we rendering the web or native version?
			    	if (IceCache.get(context, "roomControlsTypeOverride", 0) == 0) {	// Default by iCE
			    		if (GlobalSettings.getInstance().roomControlsUrl.contains("?")) {
			    			launchWebRoomControls();
			    		} else {
			    			launchNativeRoomControls();
			    		}
			    	} else if (IceCache.get(context, "roomControlsTypeOverride", 0) == 2) {	// Force Web
			    		launchWebRoomControls();
			    	} else {	// Force Native
			    		launchNativeRoomControls();
			    	}
		    	}
			}
		});

        mainMenuButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Both buttons are disabled before the guest check. loginAndLaunchMainMenu
        		// re-enables them when no guest user exists, and onResume re-enables them after
        		// returning from the main menu.
        		mainMenuButton.setEnabled(false);
        		messagesButton.setEnabled(false);
        		
        		loginAndLaunchMainMenu(false);
        	}
        });
	}
	
	/**
	 * Shows an explanatory dialog when no guest user id is known; otherwise clears fragments and
	 * opens MainIceActivity. The only caller shown here passes false, so the navigateToMessages
	 * extra is added only by other callers.
	 */
	private void loginAndLaunchMainMenu(boolean navigateToMessages) {
		if (Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestUserId)) {
			final IceDialog iceDialog = new IceDialog(context);
			iceDialog.setMessage(IceDescriptions.get("dashboard", "userUnavailableText"));

			iceDialog.setGrayButton(IceDescriptions.get("dashboard", "confirmLabel"));
			iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					iceDialog.dismiss();
				}
			});

			iceDialog.show();
			
			// Undoes the disabling done by the main-menu click handler, because no activity is
			// started on this path.
			mainMenuButton.setEnabled(true);
			messagesButton.setEnabled(true);
		} else {
			clearFragments();
			
	    	Intent iceIntent = new Intent(DashboardIceActivity.this, MainIceActivity.class);
	    	// Tells MainIceActivity it may navigate back to this screen.
	    	iceIntent.putExtra("enableActivityBackNavigation", true);
	        
	        // Check for the navigate to messages flag
	        if (navigateToMessages) {
	        	iceIntent.putExtra("navigateToMessages", true);
	        }

	    	startActivity(iceIntent);
		}
	}
	
	@Override
	public void finish() {
		// Set before super.finish so the base-class teardown sees that this is a real finish and
		// not a configuration change.
		killRadio = true;
        super.finish();
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Restores the buttons that the click handlers disabled before leaving for another
		// activity.
		mainMenuButton.setVisibility(View.VISIBLE);
		mainMenuButton.setEnabled(true);
		messagesButton.setEnabled(true);
        
        final BatteryStatusMonitor batteryMonitor = BatteryStatusMonitor.getInstance(context);
        // The monitor is keyed by TAG and disabled again in onPause, so battery updates arrive
        // only while the dashboard is in the foreground.
        batteryMonitor.enableBatteryMonitor(TAG, batteryListener);

	    GlobalSettings.getInstance().appAtDashboard = true;
	    
	    if(GlobalSettings.getInstance().dashboardEnabled) {
	    	// Weather and the clock format are refreshed on every return, picking up any change to
	    	// the 24-hour setting made elsewhere.
	    	weatherFragment.loadWeatherData();
		    timeFragment.updateTimeDisplay(GlobalSettings.getInstance().is24Hour());
		    
		    // Update the flag and language if the selected language has changed
		    if (languageFlag != null) {
		    	// Compares by display name. If the cached language id now resolves to a different
		    	// language, the field, flag and label are switched to it. An id that matches no
		    	// language leaves them unchanged.
		    	PropertyLanguage currentlySelectedLangauge = PropertyLanguage.getInstance().findById(PropertyLanguage.getInstance().getLanguageId(context));
		    	
		    	if (currentlySelectedLangauge != null && !(language.mDisplayName.equals(currentlySelectedLangauge.mDisplayName))) {
		    		language = currentlySelectedLangauge;
		    		
		    		IceImageManager.getInstance().loadImage(this, language.mFlag, languageFlag);
		    		languageName.setText(language.mDisplayName);
		    	}
		    }
	    }
    }

	@Override
	protected void onPause() {
        super.onPause();
        
        // The no-argument getInstance is null-checked before use.
        if (BatteryStatusMonitor.getInstance() != null) {
        	BatteryStatusMonitor.getInstance().disableMonitor();
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timeout timer and unregisters the session listener, so Session no longer
        // calls into this destroyed activity's views.
        IceTimeoutManager.getInstance().cancelTimer(this);
        GlobalSettings.getInstance().appAlive = false;
        Session.removeOnSessionUpdatedListener(dashboardSessionListener);
    }
	
	@Override
	protected void setIceDescriptions() {

		mainMenuLabel.setText(IceDescriptions.get("dashboard", "mainMenu"));
	    roomControlsLabel.setText(IceDescriptions.get("dashboard", "roomControlsLabel"));
	    
        // Falls back to the literal ROOM: when no description is configured.
        if (Utility.isStringNullOrEmpty(IceDescriptions.get("dashboard", "roomLabel"))) {
        	roomLabel.setText("ROOM:");
        } else {
        	roomLabel.setText(IceDescriptions.get("dashboard", "roomLabel"));
        }
        
	    if (GlobalSettings.getInstance().dashboardEnabled) {
	    	tempCtext = IceDescriptions.get("settings", "temperatureCelsiusLabel");
	    	tempFtext = IceDescriptions.get("settings", "temperatureFahrenheitLabel");
	        
	    	welcomeMessage = IceDescriptions.get("dashboard", "dashboardGreeting");
	        // An empty name hides the greeting with INVISIBLE, keeping its space. A greeting G and
	        // name N produce "G N"; an empty name produces "G " followed by nothing.
	        String guestFullNameStr = "";
	        if (Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestName)) {
	        	guestFullNameStr = "";
	        } else {
	        	guestFullNameStr = GuestUserInfo.getInstance().guestName;
	        }
	    	guestName.setVisibility(Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestName) ? View.INVISIBLE : View.VISIBLE);
	    	guestName.setText(welcomeMessage + " " + guestFullNameStr);
	    }
	}

    /**
     * Null-safe because weatherFragment exists only when the dashboard is enabled.
     */
    public void updateWeather(boolean showCelsius) {
        if (weatherFragment != null) {
        	weatherFragment.switchWeatherUnits(showCelsius);
        }
    }

    /**
     * Null-safe for the same reason as updateWeather.
     */
    public void updateTime(boolean enable24Hour) {
        if (timeFragment != null) {
            timeFragment.updateTimeDisplay(enable24Hour);
        }        
    }

    // Battery monitor listener
	private BatteryStatusMonitor.BatteryStatusListener batteryListener = new BatteryStatusMonitor.BatteryStatusListener() {

		@Override
		public void onBatteryStatusChanged(int batteryLevel, boolean chargerConnected) {
			
			// Levels 1 to 4 map to the 25, 50, 75 and 100 percent drawables. Any other value
			// leaves the previous image in place.
			switch (batteryLevel) {
			case 1:
				Picasso.with(context).load(R.drawable.battery_25_light).into(batteryLevelIndicator);
				break;
				
			case 2:
				Picasso.with(context).load(R.drawable.battery_50_light).into(batteryLevelIndicator);
				break;
				
			case 3:
				Picasso.with(context).load(R.drawable.battery_75_light).into(batteryLevelIndicator);
				break;
					
			case 4:
				Picasso.with(context).load(R.drawable.battery_100_light).into(batteryLevelIndicator);
				break;
			}
			
			// INVISIBLE keeps the charge icon's space, so the indicators do not shift when the
			// charger is connected or removed.
			batteryChargeIndicator.setVisibility(chargerConnected ? View.VISIBLE : View.INVISIBLE);
		}
	};

	/**
     * On Session Updated Listener
     */
    private OnSessionUpdatedListener dashboardSessionListener = new OnSessionUpdatedListener() {
		@Override
		public void onSessionUpdated(boolean success) {
		}
		
		@Override
		public void onUserUpdated(boolean success ) {	
			// Only a successful update changes the views, and the changes are posted through
			// runOnUiThread.
			if (success) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (GlobalSettings.getInstance().dashboardEnabled) {
					        welcomeMessage = IceDescriptions.get("dashboard", "dashboardGreeting");
					        guestName.setVisibility(Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestName) ? View.INVISIBLE : View.VISIBLE);
					        guestName.setText(welcomeMessage + " " + GuestUserInfo.getInstance().guestName);
					        // The room label is shown only together with a room number. An empty
					        // number hides the number and leaves the label as it was.
					        if(!Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().roomNo)) {
					        	roomNumber.setText(GuestUserInfo.getInstance().roomNo);
					        	roomNumber.setVisibility(View.VISIBLE);
					        	roomLabel.setVisibility(View.VISIBLE);
					        } else {
					        	roomNumber.setVisibility(View.GONE);
					        }
					        guestName.setVisibility(View.VISIBLE);
					        messageCountIndicator.setVisibility(View.VISIBLE);
					        messagesButton.setEnabled(true);
						}
				        
						// Runs whether or not the dashboard is enabled. It undoes the disabled,
						// 0.5-alpha state set by onGuestUserUnavailable.
						mainMenuButton.setEnabled(true);
						mainMenuButton.setAlpha(1.0f);
					}
				});
			}
		}
		
		@Override
		public void onMessagesUpdated(boolean success, final int unread) {
			// Failed updates, or updates with the dashboard disabled, leave the indicator
			// untouched.
			if (success && GlobalSettings.getInstance().dashboardEnabled) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				        messageCountIndicator.setText(IceNumberManager.formatNumber(unread));
				        // A count of 0 hides the badge but keeps its space.
				        messageCountIndicator.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
					}
				});
			}
		}
		
		@Override
		public void onMenusUpdated(boolean success) { }

		@Override
		public void onGuestUserUnavailable() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Without a guest user, the screen falls back to the room number from
					// GuestSidInfo and blocks the messages and main-menu entries.
					if (GlobalSettings.getInstance().dashboardEnabled) {
						guestName.setVisibility(View.INVISIBLE);
						messageCountIndicator.setVisibility(View.INVISIBLE);
						messagesButton.setEnabled(false);
						roomNumber.setText(GuestSidInfo.getInstance().roomNo);
						roomNumber.setVisibility(View.VISIBLE);
					}
					mainMenuButton.setEnabled(false);
					mainMenuButton.setAlpha(.5f);
				}
			});
			
		}
	};

    /**
     * 
     *  Room controls
     * 
     */
	private void launchWebRoomControls() {
		
		// Builds the web room-controls address. For a configured URL "base/rc?x=1", everything
		// from '?' is dropped, giving "base/rc". A slash is added, then "clients/grid/", then the
		// query, so the result starts "base/rc/clients/grid/?room=".
		Intent iceIntent = new Intent(DashboardIceActivity.this, FullScreenWebIceActivity.class);
		
		// The Web Room Controls links will pass params in query string format. Strip off
		// any existing parameters and then write the new ones out.
		String trimmedUrl = "";
		if (GlobalSettings.getInstance().roomControlsUrl.contains("?")) {
			trimmedUrl = GlobalSettings.getInstance().roomControlsUrl.substring(0, GlobalSettings.getInstance().roomControlsUrl.indexOf("?"));
		} else {
			trimmedUrl = GlobalSettings.getInstance().roomControlsUrl;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(trimmedUrl);
		
		// Make sure URL ends in /
		if (!builder.toString().endsWith("/")) {
			builder.append("/");
		}
		
		builder.append("clients/grid/");
		
		// add query string params
		builder.append("?room=" + GlobalSettings.getInstance().roomControlsRoom);
		// Passes the device's GCM registration id, so the web page receives the same id the device
		// registered.
		builder.append("&deviceID=" + GCMRegistrar.gcmRegistrationId);
		builder.append("&lang=" + PropertyLanguage.getInstance().getLanguageCode(context));
		// Integer.toHexString of an ARGB colour gives eight digits when alpha is non-zero. For
		// 0xFF3366CC it yields "ff3366cc", and substring(2) drops the alpha to leave "3366cc".
		builder.append("&colorActive=" + Integer.toHexString(mTheme.getStyleColor(context, R.attr.active_bg_top)).substring(2));
		builder.append("&colorActiveFont=" + Integer.toHexString(mTheme.getStyleColor(context, R.attr.dashboard_bg_font)).substring(2));
		builder.append("&colorInactive=" + Integer.toHexString(context.getResources().getColor(R.color.room_controls_button_bg)).substring(2));
		builder.append("&colorInactiveFont=" + Integer.toHexString(context.getResources().getColor(R.color.white)).substring(2));
		
		IceLogger.d(TAG, "url: " + builder.toString());
		
		iceIntent.putExtra("url", builder.toString());
		
		startActivity(iceIntent);
	}
	
	private void launchNativeRoomControls() {
		// The native screen is started with no extras; the dashboard passes nothing to it.
		Intent iceIntent = new Intent(DashboardIceActivity.this, RoomControlsIceActivity.class);						
		startActivity(iceIntent);
	}
}
