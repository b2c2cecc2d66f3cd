/*
 * Shows one announcement at a time in a dimmed, frameless dialog. The user steps through the
 * shared AdvertisingInfo list with back and forward buttons or a horizontal swipe. loadFragment
 * binds the views, wires the handlers and renders the entry at announcementIndex, which onCreate
 * reads from the "announcementIndex" argument. changeAdvertising moves that index with wrap-around
 * and skips entries that may no longer be shown. showAdvertising renders an entry, spends one of
 * its per-user views and reports the impression on a worker thread, and the more button opens the
 * entry's link and reports the access the same way.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.XMLBuilder;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;

import java.net.URL;

/**
 * Dialog Fragment that shows the Announcement details with navigation options
 * 
 */
public class AnnouncementDetailDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "AnnouncementDetailDialogFragment";

    //Class variables
    //--------------------------------------------------------------
    private int announcementIndex = 0;
    //--------------------------------------------------------------


    //Objects that will be bound using the ButterKnife Library
    //--------------------------------------------------------------
    private ImageView image;
    private TextViewPlus title;
    private TextViewPlus subtitle;
    private ButtonPlus moreButton;
    private Button backButton;
    private Button forwardButton;

    private Button closeButton;

    private View content;
    //--------------------------------------------------------------


    //Template Methods for this component
    //--------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            // Without arguments the dialog starts at the first entry, index 0.
            announcementIndex = getArguments().getInt("announcementIndex");
        }
    }

    @Override
    protected void setIceDescriptions() {
        // The base class calls this only after loadFragment has run, so moreButton is already
        // bound here.
        moreButton.setText(IceDescriptions.get("announcements","moreLabel"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call builds the view and runs loadFragment, so every widget is bound and the
        // first entry is drawn before the window is styled below.
        super.onCreateView(inflater,R.layout.announcement_details_dialog_fragment_layout);

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // Darkens what lies behind the dialog to 90 percent; the dim only takes effect once
        // FLAG_DIM_BEHIND is added.
        lp.dimAmount = 0.9f;
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Taps outside the dialog leave it open.
        getDialog().setCanceledOnTouchOutside(false);

        view.setLayoutParams(lp);

        // A transparent window background lets the dim and the layout's own shapes show in place
        // of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((ViewGroup)getView()).removeAllViewsInLayout();
        // Inflates the layout again into the existing root so resources for the new configuration
        // apply. loadFragment then rebinds every field and handler to the new views and redraws
        // the entry at the kept announcementIndex.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.announcement_details_dialog_fragment_layout, (ViewGroup)getView());
        loadFragment();
    }

    @Override
    protected void loadFragment() {
        //Find objects using ButterKnife
        //--------------------------------------------------------------
        image       = ButterKnife.findById(view, R.id.announcementdetails_image);
        title       = ButterKnife.findById(view, R.id.announcementdetails_title);
        subtitle    = ButterKnife.findById(view, R.id.announcementdetails_subtitle);

        moreButton = ButterKnife.findById(view, R.id.announcementdetails_more);
        moreButton.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tablets open the link in the app's own browser activity under the "url" extra,
                // and phones hand it to the default browser with ACTION_VIEW.
                if(Utility.isTabletDevice(getActivity())) {
                    Intent i= new Intent(getActivity(),BrowserIceActivity.class);
                    i.putExtra("url", AdvertisingInfo.getInstance().advertisings.get(announcementIndex).linkUrl);
                    getActivity().startActivity(i);
                } else {
                    Uri uri = Uri.parse(AdvertisingInfo.getInstance().advertisings.get(announcementIndex).linkUrl);
                    IceLogger.d(TAG, "navigating to: " + AdvertisingInfo.getInstance().advertisings.get(announcementIndex).linkUrl);
                    Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(defaultBrowserIntent);
                }

                // The access record is sent on a new thread because network calls are not allowed
                // on the main thread; the thread reads announcementIndex when it runs.
                new Thread(new Runnable(){
                    public void run(){
                        XMLBuilder builder = new XMLBuilder();
                        builder.addField("advertisingId", AdvertisingInfo.getInstance().advertisings.get(announcementIndex).advertisingId);
                        builder.addField("advertisingName", AdvertisingInfo.getInstance().advertisings.get(announcementIndex).advertisingName);
                        builder.addField("GuestId",GuestUserInfo.getInstance().guestUserId);
                        builder.addField("LanguageId", PropertyLanguage.getInstance().getLanguageId(context));
                        Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingAccess", builder.toString());
                    }
                }).start();
            }
        });

        // Must come after image, title, subtitle and moreButton are bound above, since
        // showAdvertising writes to all four.
        showAdvertising();

        backButton = ButterKnife.findById(view, R.id.announcementdetails_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // xMax is measured on each click, so the slide distance follows the current
                // viewport width.
                xMax = Utility.getViewportWidth(context);
                // Back slides the content off to the right while fading it out over 250 ms.
                content.animate().x(xMax).setDuration(250);
                content.animate().alpha(0).setDuration(250).setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The entry is swapped while the content is invisible, then the content
                        // jumps back to x 0 and fades in.
                        changeAdvertising(false);
                        content.setX(0);
                        // animate() hands back the same animator for this view every time, so the
                        // listener must be cleared here. If it stayed set, it would fire again at
                        // the end of the fade-in and change the entry a second time.
                        content.animate().alpha(1).setListener(null);
                    }
                });
            }
        });

        forwardButton = ButterKnife.findById(view, R.id.announcementdetails_forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                xMax = Utility.getViewportWidth(context);
                // A negative x sends the content off to the left, the opposite of the back button.
                content.animate().x(xMax * -1).setDuration(250);
                content.animate().alpha(0).setDuration(250).setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        changeAdvertising(true);
                        content.setX(0);
                        content.animate().alpha(1).setListener(null);
                    }
                });
            }
        });

		closeButton = ButterKnife.findById(view, R.id.announcementdetails_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnnouncementDetailDialogFragment.this.dismiss();
            }
        });

        content = ButterKnife.findById(view, R.id.announcementdetails_content);
        // A hardware layer lets the repeated x and alpha changes during drags and slides redraw
        // from a cached layer rather than the whole view tree.
        content.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // With one entry or none there is nothing to step to, so the buttons are hidden and no
        // swipe listener is attached.
        if(AdvertisingInfo.getInstance().advertisings.size() <= 1){
            backButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        } else {
            content.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Masking strips the pointer index bits so multi-touch variants of the actions
                    // match these cases.
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_DOWN:
                            // Stores the viewport width and the raw starting x so the UP and MOVE
                            // cases can measure the drag.
                            xMax = Utility.getViewportWidth(context);
                            xOrigin = event.getRawX();
                            break;
                        case MotionEvent.ACTION_UP:
                            float delta = event.getRawX() - xOrigin;
                            // A drag longer than a quarter of the viewport counts as a swipe. With
                            // xMax 800 the cutoff is 200, so +250 goes back, -250 goes forward and
                            // +150 lets the content slide back to x 0.
                            if(Math.abs(delta) > xMax/4){
                                if(delta > 0){
                                    backButton.performClick();
                                } else {
                                    forwardButton.performClick();
                                }
                            } else {
                                content.animate().x(0);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            delta = event.getRawX() - xOrigin;
                            // The content follows the finger, offset by the distance dragged so
                            // far.
                            content.setX(delta);
                            break;
                    }

                    // Returning true claims the gesture, so the MOVE and UP events keep coming to
                    // this listener.
                    return true;
                }
            });
        }
    }

    //--------------------------------------------------------------
    
    //Specific methods for this component
    //--------------------------------------------------------------
    private float xOrigin = 0, xMax = 0;

    /**
     * Moves announcementIndex one step with wrap-around, then shows the first entry in that
     * direction that may still be displayed: one with allImpressions set or perUser above zero.
     * With three entries, forward from index 2 goes to 0, and back from index 0 goes to 2. If
     * hasShowableAdvertising reports nothing, the index and the screen stay as they are.
     */
    private void changeAdvertising(boolean forward){
        if(!AdvertisingInfo.getInstance().hasShowableAdvertising()){
            return;
        }
        if(forward){
            announcementIndex = (announcementIndex == AdvertisingInfo.getInstance().advertisings.size()-1)?0:announcementIndex+1;
        } else {
            announcementIndex = (announcementIndex == 0)?AdvertisingInfo.getInstance().advertisings.size()-1:announcementIndex-1;
        }

        if(AdvertisingInfo.getInstance().advertisings.get(announcementIndex).allImpressions || AdvertisingInfo.getInstance().advertisings.get(announcementIndex).perUser > 0){
            showAdvertising();
        } else {
            // The check at the top ensures at least one entry qualifies, so this recursion
            // stops.
            changeAdvertising(forward);
        }
    }

    /**
     * Renders the entry at announcementIndex into the bound views, then spends one of its per-user
     * views and reports the impression. The image shows only for a non-empty fullImage. The more
     * button shows only for a link that can be made into a URL; any other link is logged and hides
     * the button.
     */
    private void showAdvertising(){
        if(!AdvertisingInfo.getInstance().advertisings.get(announcementIndex).fullImage.isEmpty()) {

            String url = Utility.isStringNullOrEmpty(AdvertisingInfo.getInstance().advertisings.get(announcementIndex).fullImage)?null:AdvertisingInfo.getInstance().advertisings.get(announcementIndex).fullImage;

            IceImageManager.getInstance().loadImage(getActivity(), url, image);

            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }

        if(!AdvertisingInfo.getInstance().advertisings.get(announcementIndex).linkUrl.isEmpty()) {
            try {
                // A link that cannot be turned into a URL throws here, and the catch below hides
                // the button.
                URL url = new URL(AdvertisingInfo.getInstance().advertisings.get(announcementIndex).linkUrl);
                url.openConnection();
                moreButton.setVisibility(View.VISIBLE);
            } catch(Exception ex) {
                Log.w(TAG, "Announcement " + AdvertisingInfo.getInstance().advertisings.get(announcementIndex).advertisingName + " url is invalid");
                moreButton.setVisibility(View.GONE);
            }
        } else {
            moreButton.setVisibility(View.GONE);
        }

        title.setText(AdvertisingInfo.getInstance().advertisings.get(announcementIndex).title);
        subtitle.setText(AdvertisingInfo.getInstance().advertisings.get(announcementIndex).subtitle);

        // Every display counts perUser down. Once it reaches zero and allImpressions is false,
        // changeAdvertising passes over this entry.
        AdvertisingInfo.getInstance().advertisings.get(announcementIndex).perUser -= 1;

        // ADD METRIC
        new Thread(new Runnable(){
            public void run(){
                XMLBuilder builder = new XMLBuilder();

                builder.addField("GuestId", GuestUserInfo.getInstance().guestUserId);
                builder.addField("LanguageId", PropertyLanguage.getInstance().getLanguageId(context));
                // Metrics node
                builder.openNestedField("AdvertisingInfo").openNestedField("Advertising");
                builder.addField("AdvertisingId", AdvertisingInfo.getInstance().advertisings.get(announcementIndex).advertisingId);
                builder.addField("AdvertisingName", AdvertisingInfo.getInstance().advertisings.get(announcementIndex).advertisingName);
                builder.addField("AdImpression", "1");
                builder.closeNestedField("Advertising").closeNestedField("AdvertisingInfo");


                Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingView", builder.toString());
            }
        }).start();
    }

    //--------------------------------------------------------------

}
