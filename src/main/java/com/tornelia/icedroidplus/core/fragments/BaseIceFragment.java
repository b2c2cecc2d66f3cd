/*
 * Base class for the app's screen fragments. A subclass passes its layout id to
 * onCreateView(inflater, container, layoutId), which inflates the layout and caches the context,
 * user, language, resources and two preference stores in protected fields. It then themes the
 * profile button and the unread-message badge and calls loadFragment() and then
 * setIceDescriptions(). Phone parallax is wired only after loadFragment() returns, so a subclass
 * must assign iceScrollView and baseImage inside it. Listeners registered with Session and
 * IceDescriptions keep the badge and translated texts current until onDestroy removes them.
 * Setter-injected listeners let a host react to fragment changes, phone stack pushes and data
 * loads.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;

public abstract class BaseIceFragment extends Fragment
{
	// logging
	public static final String TAG = "BaseIceFragment";
	
    public String getIdentifierTag() { return TAG; }
    
	// Fragment controls
	public Bitmap currentVisibleBitmap;
	
	public void setCurrentVisibleBitmap(Bitmap currentBitmap)
	{
		this.currentVisibleBitmap = currentBitmap;
	}
	
    // Views
    protected View view;
    protected SharedPreferences settings;
    protected SharedPreferences messagesReadCache;
    protected IceScrollView iceScrollView;
    protected View baseImage;
    
    // Services
    protected Context context;
    protected GuestUserInfo user;
    protected PropertyLanguage language;
    protected Resources resources;
    protected IceThemeUtils mTheme = new IceThemeUtils();
    
    // Descriptions
    private IceDescriptions.OnIceDescriptionsLoadedListener iceDescriptionsLoaded = new IceDescriptions.OnIceDescriptionsLoadedListener()
	{
		@Override
		public void onIceDescriptionsLoaded()
		{
			// Text must be set on the UI thread, so the refresh is posted there; once the fragment
			// is detached getActivity() is null and the refresh is skipped.
			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setIceDescriptions();
					}
				});
			}
		}
	};
    
    /**
     * Only onMessagesUpdated acts; the other session callbacks are empty.
     */
    private OnSessionUpdatedListener mOnSessionUpdatedListener = new OnSessionUpdatedListener()
	{
		@Override
		public void onSessionUpdated(boolean success)
		{
		}
		
		@Override
		public void onUserUpdated(boolean success)
		{
		}
		
		@Override
		public void onMessagesUpdated(boolean success, final int unread) 
		{
			safeRunOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Looks up the badge in the layout inflated by onCreateView, so a layout
					// without a messagescount view is left alone. For example, unread 3 shows the
					// formatted "3", while unread 0 hides the badge completely.
					TextView messageCount = (TextView)view.findViewById(R.id.messagescount);
					if(messageCount != null)
					{
						if(unread > 0)
						{
							messageCount.setVisibility(View.VISIBLE);
							messageCount.setText(IceNumberManager.formatNumber(Integer.toString(unread)));
						}
						else
						{
							messageCount.setVisibility(View.GONE);
						}
					}
				}
			});
		}
		
		@Override
		public void onMenusUpdated(boolean success)
		{
		}
		
		@Override
		public void onGuestUserUnavailable()
		{
		}
	};
    
    /**
     * Runs inside onCreateView after all base fields are set and before the parallax wiring, so it
     * is where a subclass binds its views and may set iceScrollView and baseImage.
     */
    protected abstract void loadFragment();
    
    /**
     * Runs once in onCreateView after loadFragment, and again on the UI thread each time
     * descriptions finish loading, so it must only touch views that loadFragment has already
     * bound.
     */
    protected abstract void setIceDescriptions();
    
    // Data Call Listeners
    public interface OnDataLoadedListener { void onDataLoaded(); }
    protected OnDataLoadedListener dataLoadedListener;
    
	/**
	 * Not a framework override: subclasses call it with their own layout id. With no icsUrl in
	 * GlobalSettings it schedules this fragment's removal and returns null without inflating
	 * anything; otherwise it returns the inflated root.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutId)
	{
	    View view = null;
	    
	    if(GlobalSettings.getInstance().icsUrl == null)
	    {
	    	// Remove invalid fragment
	    	IceLogger.e(TAG, "REMOVING FRAGMENT: " + this.toString());
	    	FragmentManager manager = this.getFragmentManager();
	    	manager.beginTransaction().remove(this).commit();
	    }
	    else
	    {
		    // Base variables
		    this.view = inflater.inflate(layoutId, container, false);
		    this.context = this.getActivity();
		    this.user = GuestUserInfo.getInstance();
	        this.language = PropertyLanguage.getInstance();
	        this.resources = this.context.getResources();
		    // Mode 0 is Context.MODE_PRIVATE; both preference file names come from string
		    // resources.
		    this.settings = this.getActivity().getSharedPreferences(this.getString(R.string.general_preferences), 0);
		    this.messagesReadCache = this.getActivity().getSharedPreferences(this.getString(R.string.messages_read_cache), 0);
		    
		    ImageButton profile = (ImageButton) this.view.findViewById(R.id.profile);
        	if(profile != null)
        	{
        		profile.setImageDrawable(mTheme.profileSelector(context));
        	}
        	
        	TextView messageCount = (TextView) this.view.findViewById(R.id.messagescount);
        	
        	if(messageCount != null)
        	{
        		messageCount.setBackgroundDrawable(mTheme.messageIndicatorSelector(context));
        		
        		// The initial badge state comes from Session's cached count; later changes arrive
        		// through mOnSessionUpdatedListener.
        		if(Session.getInstance().mUnreadMessageCount > 0)
        		{
        			messageCount.setVisibility(View.VISIBLE);
        			messageCount.setText(IceNumberManager.formatNumber(Integer.toString(Session.getInstance().mUnreadMessageCount)));
        		}
        		else
        		{
        			messageCount.setVisibility(View.GONE);
        		}
        	}
        	
        	// Registered on every successful inflate and removed in onDestroy.
        	Session.addOnSessionUpdatedListener(mOnSessionUpdatedListener);
        	
        	// Close keyboard
        	this.view.setOnTouchListener(new View.OnTouchListener()
		    {
		    	@Override
		        public boolean onTouch(View v, MotionEvent event) 
		    	{
		    		// Hide keyboard when clicking somewhere else
		    		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(BaseIceFragment.this.view.getWindowToken(), 0);
		    		// Returning true consumes the touch, so any touch reaching the root view is
		    		// swallowed after the keyboard is hidden.
		    		return true;
		        }
		    });
		    
		    // Custom softInputMode
		    if(!Utility.isTabletDevice(context))
            {
                // Phones resize the window when the keyboard opens; tablets leave the window size
                // unchanged.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            else
            {
                getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
		    
		    // Load Fragment
		    loadFragment();
		    
		    // Parallax is phone-only and needs both views set by loadFragment.
		    if(!Utility.isTabletDevice(context))
		    {
			    if(iceScrollView != null && baseImage != null)
	        	{
	        		iceScrollView.setScrollViewListener(new IceScrollView.ScrollViewListener()
	        		{
	        			@Override
						public void onScrollChanged(IceScrollView scrollView, int x, int y, int oldx, int oldy) 
						{
	        				// Moves the image at half the scroll speed using integer division, so
	        				// a scroll to y = 101 places the image at 50.
	        				baseImage.setY(y / 2);
						}
	        		});
	        	}
		    }
		    
		    // Translate content
		    setIceDescriptions();
	        // Registered after the first manual setIceDescriptions call, so later loads refresh
	        // the texts again.
	        IceDescriptions.addOnIceDescriptionLoadedListener(iceDescriptionsLoaded);
	        
			view = this.view;
	    }
		return view;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Session and IceDescriptions hold these listeners through static methods, so removing
		// them here stops callbacks into a destroyed fragment.
		IceDescriptions.removeOnIceDescriptionLoadedListener(iceDescriptionsLoaded);
		Session.removeOnSessionUpdatedListener(mOnSessionUpdatedListener);
	}
	
	/**
	 * Silently drops the runnable when the fragment has no activity, for example after it is
	 * detached.
	 */
	protected void safeRunOnUiThread(Runnable runnable)
	{
		if(getActivity() != null)
		{
			getActivity().runOnUiThread(runnable);
		}
	}
	
	// Fragment change listener
	public interface ChangeFragmentListener
	{
		public void changeFragment(BaseIceFragment baseFragment, String fragmentTag, String title, float layoutWeight);
	}
	protected ChangeFragmentListener changeFragmentListener;
	
	public void setChangeFragmentListener(ChangeFragmentListener changeFragmentListener)
	{
		this.changeFragmentListener = changeFragmentListener;
	}
	
	// Phone fragment stack listener
    public interface PhoneFragmentStackListener
    {
        public void pushFragment(BaseIceFragment baseFragment, Bitmap currentBitmap);
    }
    protected PhoneFragmentStackListener phoneFragmentStackListener;
    
    public void setPhoneFragmentStackListener(PhoneFragmentStackListener phoneFragmentStackListener)
    {
    	this.phoneFragmentStackListener = phoneFragmentStackListener;
    }
    
    // Data Call Listener
	public void setOnDataLoadedListener(OnDataLoadedListener dataLoadedListener)
	{
		this.dataLoadedListener = dataLoadedListener;
	}
	
	// Error Dialog
	protected void showErrorDialog(String message)
	{
		// Uses the context cached in onCreateView, so this is only valid after a successful
		// inflate; the single OK button just dismisses the dialog.
		final IceDialog iceDialog = new IceDialog(context);
		iceDialog.setMessage(message);
		iceDialog.setGrayButton(IceDescriptions.get("global", "okLabel"));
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
