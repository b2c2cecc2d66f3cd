/*
 * Base for the app's dialogs. onCreate applies the frameless property theme, loads the general
 * preferences and starts the timeout manager's dimming and timers. onCreateView(inflater, layout)
 * wraps a subclass layout in an IceDialogContainer, lets the subclass bind it through
 * loadFragment, and then sets its texts through setIceDescriptions. A subclass that assigns
 * iceScrollView and baseImage in loadFragment gets a parallax image on phones. While the dialog is
 * up, description reloads are forwarded to setIceDescriptions; on dismissal that listener is
 * removed and the optional dismiss listener is told.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tornelia.android.widget.IceDialogContainer;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BaseIceActivity;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;

abstract public class BaseIceDialogFragment extends DialogFragment {

    //Parent class
    protected Context context;

    //Utilities
    protected OnIceDialogDismissListener iceDialogDismissListener;
    //--------------------------------------------------------------
    protected SharedPreferences settings;

    //Fragment Utilities
    protected LayoutInflater inflater;
    /**
     * Each dialog gets its own theme helper, which subclasses use for themed backgrounds.
     */
    protected IceThemeUtils mTheme = new IceThemeUtils();
    protected View view;
    //--------------------------------------------------------------

    // Base XML layout items that most fragments use
    //--------------------------------------------------------------
    protected View baseImage;
    /**
     * Both stay null unless a subclass sets them in loadFragment, and the parallax wiring is then
     * skipped.
     */
    protected IceScrollView iceScrollView;
    //--------------------------------------------------------------


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity, set here so it is ready before onCreateView and
        // loadFragment use it.
        context = getActivity();
        setStyle(DialogFragment.STYLE_NO_FRAME, IceThemeUtils.propertyTheme);
        settings = getActivity().getSharedPreferences(getString(R.string.general_preferences), Context.MODE_PRIVATE);
        IceTimeoutManager.getInstance().setDimLevel(getActivity(), getActivity().getWindow(), IceTimeoutManager.DIM_LEVEL_FULL);
        IceTimeoutManager.getInstance().startTimer(getActivity());
        IceTimeoutManager.getInstance().startWindowTimer(getActivity(), getActivity().getWindow());
    }
    
    /**
     * This does not override the framework method; subclasses call it from their own onCreateView
     * with a layout id and return the resulting view.
     */
    public View onCreateView(LayoutInflater inflater, int layout) {
        //Wrapper container holding the dialog layout
        IceDialogContainer iceDialogContainer = new IceDialogContainer(getActivity());
        iceDialogContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inflater.inflate(layout, iceDialogContainer);
        // view must be assigned before loadFragment, because subclasses look up their widgets in
        // it.
        view = iceDialogContainer;

        this.inflater = inflater;

        // loadFragment has to run before the parallax and setIceDescriptions steps below, since
        // both depend on fields it binds.
        loadFragment();

        if(!Utility.isTabletDevice(getActivity()) && iceScrollView != null && baseImage != null) {
            iceScrollView.setScrollViewListener(new IceScrollView.ScrollViewListener() {
                @Override
                public void onScrollChanged(IceScrollView scrollView, int x, int y, int oldx, int oldy) {
                    // The image moves at half the scroll speed using integer division: a scroll to
                    // y 300 places it at 150, and y 301 also gives 150.
                    baseImage.setY(y / 2);
                }
            });
        }

        setIceDescriptions();
        // The listener is registered on each onCreateView call and removed in onDismiss.
        IceDescriptions.addOnIceDescriptionLoadedListener(iceDescriptionsLoaded);

		//Soft input behaviour differs between phones and tablets
        if(!Utility.isTabletDevice(getActivity())) {
            // Phones set the input mode on the dialog's window, while tablets set it on the
            // activity window behind it.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }



        // Phones are locked to portrait; in-room tablets keep the dialog full screen, awake and above the lock screen.
        //--------------------------------------------------------------
        if(!Utility.isTabletDevice(getActivity())){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if(GlobalSettings.getInstance().isInRoomDevice) {
                getDialog().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                );
            }
        }

        //--------------------------------------------------------------

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
        // The dismiss listener is optional; with none set, only the descriptions listener is
        // removed.
        if(iceDialogDismissListener != null) {
            iceDialogDismissListener.onDismiss();
        }
        IceDescriptions.removeOnIceDescriptionLoadedListener(iceDescriptionsLoaded);
    }

    //Template Methods
    //--------------------------------------------------------------
    @Override
    public void show(FragmentManager manager, String tag) {
        //Only show when no fragment with this tag is already present

        if(manager.findFragmentByTag(tag) == null) {
            // The FragmentTransaction overload below passes through without this check.
            super.show(manager, tag);
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    protected abstract void loadFragment();

    protected abstract void setIceDescriptions();
    //--------------------------------------------------------------

    public void showMessageDialog(String message) {
        // A host that is not a BaseIceActivity shows no message.
        if(getActivity() instanceof BaseIceActivity) {
            ((BaseIceActivity)getActivity()).showMessageDialog(message);
        }
    }

    public void setOnIceDialogDismissListener(OnIceDialogDismissListener l) {
        iceDialogDismissListener = l;
    }

    public interface OnIceDialogDismissListener {
        public void onDismiss();
    }

    /**
     * The update is posted to the UI thread because setIceDescriptions changes views. When the
     * fragment has no activity, the update is dropped.
     */
    private IceDescriptions.OnIceDescriptionsLoadedListener iceDescriptionsLoaded = new IceDescriptions.OnIceDescriptionsLoadedListener() {
        @Override
        public void onIceDescriptionsLoaded() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setIceDescriptions();
                    }
                });
            }
        }
    };
}
