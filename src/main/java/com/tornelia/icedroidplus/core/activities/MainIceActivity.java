/*
 * Runs the home screen. It shows a rotating background image and a timed announcement banner
 * filled from a web service. A profile panel slides in by touch drag or by tap. On tablets, a menu
 * area changes height, title and background image as fragments are pushed and popped. The two
 * touch listeners share mXOrigin and mXMax with openProfile and closeProfile, and commit to one of
 * them on release. Each tablet fragment change pushes onto three parallel stacks (size weight,
 * title, image), and back navigation pops all three before animateMenu positions the views from
 * getWeight and getViewportHeight. The image and announcement runnables go through one handler:
 * created in the first onStart, posted again in onResume, removed in onPause, onStop and
 * onDestroy.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.domain.WeatherInfo;
import com.tornelia.icedroidplus.core.fragments.AnnouncementDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.MainMenuFragment;
import com.tornelia.icedroidplus.core.fragments.NavigationDialogFragment;
import com.tornelia.icedroidplus.core.fragments.ProfileFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherDialogFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherFragment;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.BatteryStatusMonitor;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.XMLBuilder;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimationListener;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * Home activity built on BaseIceActivity, whose onCreate is handed the main layout; getViews,
 * setListeners and setIceDescriptions override hooks of that base and fill the view fields below.
 */
public class MainIceActivity extends BaseIceActivity {
    public static final String TAG = "MainIceActivity";

    // Menu Fragment Weights
    public static final float FULL_SCREEN_WEIGHT = 1.0f;
    /**
     * Symbolic menu weights kept in mCurrentMenuWeight and mSizeStack. They are not fractions
     * themselves: getWeight maps MENU_WEIGHT and INFO_WEIGHT to the orientation fractions below,
     * FULL_SCREEN_WEIGHT to the screen minus the guest bar, and any other value, CLOSED_WEIGHT
     * included, to 0.
     */
    public static final float CLOSED_WEIGHT = 0.0f;
    public static final float MENU_WEIGHT = 2.0f;
    public static final float INFO_WEIGHT = 3.0f;

    // Menu fragment portrait weights
    public static final float MENU_WEIGHT_PORTRAIT = 0.30f;
    /**
     * Portrait fractions of the viewport height used by getWeight; for example a 1920-pixel
     * viewport with MENU_WEIGHT gives a content wrapper of 0.30 * 1920 = 576 pixels.
     */
    public static final float INFO_WEIGHT_PORTRAIT = 0.60f;
    
    // Menu fragment landscape weights
    public static final float MENU_WEIGHT_LANDSCAPE = 0.38f;
    /**
     * Landscape fractions; a 1200-pixel viewport gives about 456 pixels for MENU_WEIGHT and 660
     * for INFO_WEIGHT.
     */
    public static final float INFO_WEIGHT_LANDSCAPE = 0.55f;

    // Profile fragment portrait weights
    public static final float PROFILE_WEIGHT_PORTRAIT = 0.85f;

    // Profile fragment landscape weights
    public static final float PROFILE_WEIGHT_LANDSCAPE = 0.50f;

    /**
     * Image reference the rotation runnable last read from HomeInfo and passed to pushImage.
     */
    private String mCurrentHomeBitmap;

    /**
     * Read from the launching intent and passed on as parentEnabled to the navigation dialog. When
     * true, the back button slides in after a title fade-in if still hidden, and it is not slid
     * out when the fragment back stack empties.
     */
    private boolean mEnableActivityBackNavigation;
    /**
     * Read from the intent; getViews opens the profile once when it is set and then clears it, so
     * a later getViews call does not open it again.
     */
    private boolean mNavigateToMessages;
    /**
     * Set at the end of the first onStart so the runnables, handler, announcement fetch and
     * welcome video are set up once per instance; getViewportHeight also reads it to decide on the
     * status bar fallback.
     */
    private boolean mInitialized;

    private LinearLayout mAnnouncement;
    /**
     * True once the banner has been started; getViews then restores the banner text for
     * mAnnouncementIndex.
     */
    private boolean mAnnouncementsRunning;
    /**
     * Index into AdvertisingInfo advertisings; the fetch resets it to -1 so the runnable's first
     * advance lands on 0.
     */
    private int mAnnouncementIndex = 0;

    private LinearLayout mMainLayoutContent;
    private LinearLayout mMainLayoutContentWrapper;
    /**
     * Parent layout that the profile drag and the open and close animations move horizontally.
     */
    private RelativeLayout mMainLayoutContentParent;

    private ImageSwitcher mMainImage;
    /**
     * Next index into HomeImages, wrapped to 0 after the last one by the rotation runnable.
     */
    private int mImageIndex = 0;

    /**
     * Symbolic weight of the current tablet menu level, written only by pushSize and popSize.
     */
    private float mCurrentMenuWeight = CLOSED_WEIGHT;
    /**
     * CLOSED_WEIGHT while the profile is closed, otherwise the profile weight of the orientation
     * it was opened in; onBackPressed, onFragmentProfileClick and onConfigurationChanged use it to
     * tell whether the panel is open.
     */
    private float mCurrentProfileWeight = CLOSED_WEIGHT;
    /**
     * Raw screen X of the touch-down that starts a drag.
     */
    private float mXOrigin = 0;
    /**
     * Negative X at which the profile is fully open: the profile weight times the viewport width,
     * for example about -918 for 0.85 of a 1080-pixel portrait width.
     */
    private float mXMax = 0;

    private RelativeLayout mMainLayoutProfile;

    private TextViewPlus mGuestName;
    private TextViewPlus mRoom;
    /**
     * Guest name and room bar; its height is subtracted when the menu is placed and when
     * FULL_SCREEN_WEIGHT is converted.
     */
    private LinearLayout mGuestInfo;

    /**
     * Holder of the background image, moved up by half of the menu fraction of the viewport
     * height.
     */
    private RelativeLayout mImageContainer;

    /**
     * Overlay shown while the profile is open; its touch listener drags or taps the panel closed.
     */
    private FrameLayout mModalOverlay;
    /**
     * Dimming layer whose alpha follows the drag, up to 0.8 when the profile is fully open.
     */
    private FrameLayout mFadingOverlay;

    /**
     * Parallel history stacks for the tablet menu: size weights, titles and images, pushed on each
     * fragment change and popped on back. Index 0 of the title and image stacks is the home level,
     * replaced in place by pushTitleToTop and by pushImage with top set.
     */
    private Stack<Float> mSizeStack;
    private Stack<String> mTitleStack;
    private Stack<String> mImageStack;

    private TextSwitcher mTitle;

    /**
     * Phone spinner, taken from one of two layout positions depending on whether home images
     * exist, and hidden once the menu fragment reports its data loaded.
     */
    private ProgressBar mMenuProgress;

    private TextSwitcher mAnnouncementTitle;
    private TextSwitcher mAnnouncementSubtitle;
    
    // Tablet
    private ImageButton mDashboardQuickLaunchButton;
    /**
     * Tablet weather shortcut, kept hidden until updateWeather has a temperature to show.
     */
    private ButtonPlus mWeatherQuickLaunchButton;
    /**
     * Tablet back button, slid in and out together with the title; an alpha above 0 is what other
     * code treats as visible.
     */
    private ImageButton mBackButton;

    /**
     * Battery icons, updated by mBatteryStatusListener on tablets only.
     */
    private ImageView mBatteryLevelIndicator;
    private ImageView mBatteryChargeIndicator;

    /**
     * Phone container shown while pushImage gets a non-empty image and hidden when it gets an
     * empty one.
     */
    private RelativeLayout mImageTitleContainer;
    
    /**
     * Tablet top bar, faded and moved up 150 dp when the menu goes full screen and brought back
     * when it leaves.
     */
    private View mTopBar;
    private ImageView mLogo;

    /**
     * Settings button hidden and shown together with the top bar.
     */
    private Button mHiddenSettings;

    /**
     * MainHandler created in the first onStart; the lifecycle removals check it for null in case
     * it was never created.
     */
    private Handler mHandler;
    /**
     * Self-reposting runnables: the announcement one every 10 seconds and the image one every 30
     * seconds, each only while more than one item exists.
     */
    private Runnable mAnnouncementRunnable;
    private Runnable mImageRotationRunnable;

    /* ************************************************************
     * Event Handlers
	 * ************************************************************ */ 
    private View.OnTouchListener mOpenBasementTouchListener = new View.OnTouchListener() {
        // Drags the profile open from the background image on tablets or from the gesture overlay
        // on phones. Moving left of the touch-down slides the content and grows the profile in
        // proportion, stops at mXMax, and any position right of the start shows the closed look.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only down, up and move are handled; masking drops the pointer index, and other
            // actions such as cancel change nothing.
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mFadingOverlay.setVisibility(View.VISIBLE);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // mXMax is recomputed on every touch-down so a rotation since the last
                        // drag is picked up; it is negative because opening moves content to the
                        // left.
                        mXMax = PROFILE_WEIGHT_LANDSCAPE * Utility.getViewportWidth(context) * -1;
                    } else {
                        mXMax = PROFILE_WEIGHT_PORTRAIT * Utility.getViewportWidth(context) * -1;
                    }
                    mXOrigin = event.getRawX();
                    mMainLayoutProfile.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    float touchDeltaUp = event.getRawX() - mXOrigin;

                    // Releasing past half the travel opens, otherwise the panel closes. With mXMax
                    // at -918, a release 500 pixels left of the start gives -500 < -459 and opens;
                    // 400 pixels left closes.
                    if (touchDeltaUp < mXMax / 2)
                        openProfile();
                    else
                        closeProfile();

                    break;
                case MotionEvent.ACTION_MOVE:
                    float touchDeltaMove = event.getRawX() - mXOrigin;

                    // All three values come from the drag fraction f = |delta| / |mXMax|: profile
                    // alpha f, overlay alpha 0.8 f and scale 0.75 + 0.25 f. Halfway gives alpha
                    // 0.5, overlay 0.4 and scale 0.875.
                    float fadeCoef = Math.abs(touchDeltaMove) / Math.abs(mXMax);
                    float alphaCoef = Math.abs(touchDeltaMove) / Math.abs(mXMax) * 0.80f;
                    float scaleCoef = 0.75f + (Math.abs(touchDeltaMove) / Math.abs(mXMax)) * 0.25f;

                    if (touchDeltaMove < 0) {
                        // Inside the travel the content follows the finger; past it everything is
                        // pinned at the fully open values, the same end state openProfile animates
                        // to.
                        if (touchDeltaMove > mXMax) {
                            mMainLayoutContentParent.setX(touchDeltaMove);
                            mMainLayoutProfile.setAlpha(fadeCoef);
                            mMainLayoutProfile.setScaleX(scaleCoef);
                            mMainLayoutProfile.setScaleY(scaleCoef);
                            mFadingOverlay.setAlpha(alphaCoef);
                        } else {
                            mMainLayoutContentParent.setX(mXMax);
                            mMainLayoutProfile.setAlpha(1f);
                            mMainLayoutProfile.setScaleX(1f);
                            mMainLayoutProfile.setScaleY(1f);
                            mFadingOverlay.setAlpha(0.8f);
                        }
                    } else {
                        // A position right of the start resets to the closed look without hiding
                        // the views; closeProfile on release hides them.
                        mMainLayoutContentParent.setX(0);
                        mMainLayoutProfile.setAlpha(0f);
                        mMainLayoutProfile.setScaleX(0.75f);
                        mMainLayoutProfile.setScaleY(0.75f);
                        mFadingOverlay.setAlpha(0);
                    }
                    break;
            }	

            // Returning true consumes the gesture, so the move and up events keep arriving at this
            // listener.
            return true;
        } 
    };

    /**
     * Drags the open profile closed from the modal overlay. Positions are measured from mXMax, so
     * no movement keeps the fully open look and a move of |mXMax| to the right reaches 0, the
     * closed look.
     */
    private View.OnTouchListener mCloseBasementTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mXMax = PROFILE_WEIGHT_LANDSCAPE * Utility.getViewportWidth(context) * -1;
                    } else {
                        mXMax = PROFILE_WEIGHT_PORTRAIT * Utility.getViewportWidth(context) * -1;
                    }
                    mXOrigin = event.getRawX();
                    mMainLayoutProfile.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the profile stays open only if the finger ended left of where it
                    // went down; a tap or any drag to the right closes it. With mXMax -918 and a
                    // 300-pixel drag right, -618 is not below -918, so it closes.
                    float touchDeltaUp = mXMax + (event.getRawX() - mXOrigin);

                    if (touchDeltaUp < mXMax)
                        openProfile();
                    else {
                        if (event.getRawX() == mXOrigin) {
                            closeProfile();
                        } else {
                            closeProfile();
                        } 
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Same mapping as the open listener shifted by mXMax: a 459-pixel drag right
                    // from full open gives -459, half the travel, so the profile alpha is 0.5 and
                    // the scale 0.875.
                    float touchDeltaMove = mXMax + (event.getRawX() - mXOrigin);

                    float fadeCoef = Math.abs(touchDeltaMove) / Math.abs(mXMax);
                    float alphaCoef = Math.abs(touchDeltaMove) / Math.abs(mXMax) * 0.80f;
                    float scaleCoef = 0.75f + (Math.abs(touchDeltaMove) / Math.abs(mXMax)) * 0.25f;

                    if (touchDeltaMove < 0) {
                        if (touchDeltaMove > mXMax) {
                            mMainLayoutContentParent.setX(touchDeltaMove);
                            mMainLayoutProfile.setAlpha(fadeCoef);
                            mMainLayoutProfile.setScaleX(scaleCoef);
                            mMainLayoutProfile.setScaleY(scaleCoef);
                            mFadingOverlay.setAlpha(alphaCoef);
                        } else {
                            mMainLayoutContentParent.setX(mXMax);
                            mMainLayoutProfile.setAlpha(1f);
                            mMainLayoutProfile.setScaleX(1f);
                            mMainLayoutProfile.setScaleY(1f);
                            mFadingOverlay.setAlpha(0.8f);
                        }
                    } else {
                        mMainLayoutContentParent.setX(0);
                        mMainLayoutProfile.setAlpha(0f);
                        mMainLayoutProfile.setScaleX(0.75f);
                        mMainLayoutProfile.setScaleY(0.75f);
                        mFadingOverlay.setAlpha(0);
                    }
                    break;
            }	

            return true;
        } 
    };

    /**
     * Maps the monitor's level 1 to 4 onto the 25, 50, 75 and 100 percent icons; any other level
     * keeps the current icon, while the charge icon follows chargerPlugged on every call.
     */
    private BatteryStatusMonitor.BatteryStatusListener mBatteryStatusListener = new BatteryStatusMonitor.BatteryStatusListener() {
        @Override
        public void onBatteryStatusChanged(int level, boolean chargerPlugged) {
            switch (level) {
                case 1:
                    Picasso.with(context).load(R.drawable.battery_25_light).into(mBatteryLevelIndicator);
                    break;
                case 2:
                    Picasso.with(context).load(R.drawable.battery_50_light).into(mBatteryLevelIndicator);
                    break;
                case 3:
                    Picasso.with(context).load(R.drawable.battery_75_light).into(mBatteryLevelIndicator);
                    break;
                case 4:
                    Picasso.with(context).load(R.drawable.battery_100_light).into(mBatteryLevelIndicator);
                    break;
            }

            mBatteryChargeIndicator.setVisibility(chargerPlugged ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Reads both intent flags before the base onCreate runs with the main layout. Missing HomeInfo
     * or home images calls reloadApp, and the method still goes on to the base call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get intent booleans
        mEnableActivityBackNavigation = getIntent().getBooleanExtra("enableActivityBackNavigation",  false);
        mNavigateToMessages = getIntent().getBooleanExtra("navigateToMessages", false);

        if ( HomeInfo.getInstance() == null || HomeInfo.getInstance().HomeImages == null) {
            IceLogger.d(TAG, "Home images is null");
            reloadApp();
        }

        super.onCreate(savedInstanceState, R.layout.main);

        // A null cached unit means no preference is stored yet, so a default scale is written; an
        // existing value is left as it is.
        String temp_scale = IceCache.get(context, "users_preferred_weather_unit", null);
        if (temp_scale == null) {
            // set weather preferred units
            Utility.setDefaultTempScale(context);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Everything below runs only on the first onStart of this instance; later starts rely on
        // onResume to post the runnables again.
        if (!mInitialized) {
            // The runnables are instance fields, so they do not outlive the activity; their
            // pending posts are removed when it pauses, stops or is destroyed.
            mAnnouncementRunnable = new MainRunnable(this) {
                @Override
                public void execute(final MainIceActivity activity) {
                    if (activity.mAnnouncementTitle == null || activity.mAnnouncementSubtitle == null)
                        return;

                    // Advances with wrap-around: from the -1 set by the fetch it becomes 0, and
                    // from the last index it goes back to 0.
                    activity.mAnnouncementIndex = (activity.mAnnouncementIndex == AdvertisingInfo.getInstance().advertisings.size() - 1) ? 0 : activity.mAnnouncementIndex + 1;

                    // An index past the end, or an ad with allImpressions false and no perUser cap
                    // left, is skipped; with more than one ad the next one is tried at once rather
                    // than after the 10-second delay, while some ad can still be shown.
                    if (!AdvertisingInfo.getInstance().advertisings.get(activity.mAnnouncementIndex).allImpressions && (AdvertisingInfo.getInstance().advertisings.size() <= activity.mAnnouncementIndex || AdvertisingInfo.getInstance().advertisings.get(activity.mAnnouncementIndex).perUser <= 0)) {
                        activity.mHandler.removeCallbacks(mAnnouncementRunnable);

                        if (AdvertisingInfo.getInstance().advertisings.size() > 1 && AdvertisingInfo.getInstance().hasShowableAdvertising()){
                            activity.mHandler.post(mAnnouncementRunnable); // we immediately go to the next announcement
                        }
                    } else {
                        // Every shown ad decrements perUser, but only ads with allImpressions
                        // false are skipped once it reaches 0.
                        AdvertisingInfo.getInstance().advertisings.get(activity.mAnnouncementIndex).perUser--; // decrement cap

                        activity.mAnnouncement.setVisibility(View.VISIBLE);
                        activity.mAnnouncementTitle.setText(AdvertisingInfo.getInstance().advertisings.get(activity.mAnnouncementIndex).title);
                        activity.mAnnouncementSubtitle.setText(AdvertisingInfo.getInstance().advertisings.get(activity.mAnnouncementIndex).subtitle);

                        // Reports one impression for the shown ad on a pool thread. The index
                        // travels as the task parameter, so a later change to mAnnouncementIndex
                        // does not change which ad is reported.
                        new AsyncTask<Integer, Object, Object> () {
                            @Override
                            protected Object doInBackground(Integer... params) {
                                if (AdvertisingInfo.getInstance().advertisings.size() > 0) {
                                    XMLBuilder builder = new XMLBuilder();
                                    builder.addField("GuestId", activity.user.guestUserId);
                                    builder.addField("LanguageId", activity.language.mId);
                                    builder.openNestedField("AdvertisingInfo").openNestedField("Advertising");
                                    builder.addField("AdvertisingId", AdvertisingInfo.getInstance().advertisings.get(params[0]).advertisingId);
                                    builder.addField("AdvertisingName", AdvertisingInfo.getInstance().advertisings.get(params[0]).advertisingName);
                                    builder.addField("AdImpression", "1");
                                    builder.closeNestedField("Advertising").closeNestedField("AdvertisingInfo");

                                    Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingView", builder.toString());
                                }

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.mAnnouncementIndex);

                        // Clearing pending posts before scheduling the next keeps posts from
                        // onResume and the fetch from piling up; with a single ad it is shown once
                        // and not rotated.
                        activity.mHandler.removeCallbacks(mAnnouncementRunnable);

                        if (AdvertisingInfo.getInstance().advertisings.size() > 1) {
                            activity.mHandler.postDelayed(mAnnouncementRunnable, 10000);
                        }
                    }
                }
            };
            mImageRotationRunnable = new MainRunnable(this) {
                @Override
                public void execute(MainIceActivity activity) {
                    try {
                        // The image for mImageIndex is read on every tick, even when the stack
                        // check below skips the switch.
                        activity.mCurrentHomeBitmap = HomeInfo.getInstance().getImage(activity.mImageIndex);

                        // only rotate the home image while no other image is stacked on top of it
                        if (activity.mImageStack == null || activity.mImageStack.size() <= 1) {
                            // top set to true replaces the home slot of the image stack instead of
                            // pushing, so rotation never grows the stack.
                            activity.pushImage(activity.mCurrentHomeBitmap, true);

                            // Wraps after the last image; with three images the order is 0, 1, 2,
                            // 0.
                            activity.mImageIndex = (activity.mImageIndex == HomeInfo.getInstance().HomeImages.size() - 1) ? 0 : activity.mImageIndex + 1;
                        }

                        activity.mHandler.removeCallbacks(mImageRotationRunnable);

                        // With one image it is shown once and nothing further is scheduled.
                        if (HomeInfo.getInstance().HomeImages.size() > 1) {
                            activity.mHandler.postDelayed(mImageRotationRunnable, 30 * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The handler holds the activity weakly and passes messages on only while it is
            // reachable; posted runnables skip handleMessage and make their own check in
            // MainRunnable.
            mHandler = new MainHandler(this);

            // Rotation starts only when there is at least one image.
            if (HomeInfo.getInstance().HomeImages.size() > 0) {
                mHandler.post(mImageRotationRunnable);
            }

            // Clearing before the fetch means onResume, which can run before the fetch ends, finds
            // no ads and does not start the banner; the fetch's onPostExecute starts it instead.
            AdvertisingInfo.getInstance().advertisings.clear();

            // mSetupAnnouncementTask is a single AsyncTask instance, which can run only once; the
            // mInitialized guard keeps this the only call.
            mSetupAnnouncementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The welcome video needs a home video and playWelcomeVideo. It then plays on every
            // first start when alwaysPlayWelcomeVideo is set, otherwise only when the cached video
            // id or guest id differs from the current one.
            if (user.homeVideo != null && !user.homeVideo.isEmpty() && GlobalSettings.getInstance().playWelcomeVideo) {
                if (GlobalSettings.getInstance().alwaysPlayWelcomeVideo) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("isWelcomeVideo", true);
                    extras.putString("url", user.homeVideo);

                    VideoDialogFragment videoDialogFragment = new VideoDialogFragment();
                    videoDialogFragment.setArguments(extras);
                    videoDialogFragment.show(getFragmentManager(), "VideoDialogFragment");
                } else {
                    String welcomeVideoID = IceCache.get(context, "welcomeVideoID", "");
                    String welcomeVideoUser = IceCache.get(context, "welcomeVideoUser", "");

                    if (!user.homeVideoId.equals(welcomeVideoID) || !user.guestUserId.equals(welcomeVideoUser)) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("isWelcomeVideo", true);
                        extras.putString("url", user.homeVideo);

                        VideoDialogFragment videoDialogFragment = new VideoDialogFragment();
                        videoDialogFragment.setArguments(extras);
                        videoDialogFragment.show(getFragmentManager(), "VideoDialogFragment");
                    }
                }
            }

            mInitialized = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posting on every resume restarts rotation after onPause removed it; the runnable shows
        // the current image at once and reschedules itself.
        mHandler.post(mImageRotationRunnable);

        // On the first resume the list was just cleared, so the banner is started by the fetch
        // instead.
        if (AdvertisingInfo.getInstance().advertisings != null && AdvertisingInfo.getInstance().advertisings.size() > 0) {
            mHandler.post(mAnnouncementRunnable);
            mAnnouncementsRunning = true;
        }

        updateWeather();

        // Battery monitoring runs on tablets only, registered under this activity's TAG; onPause
        // disables it.
        if (Utility.isTabletDevice(context)) {
            BatteryStatusMonitor bm = BatteryStatusMonitor.getInstance(context);
            bm.enableBatteryMonitor(TAG, mBatteryStatusListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onPause, onStop and onDestroy each remove both runnables so no switch or banner change
        // happens while the activity is not in front.
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnnouncementRunnable);
            mHandler.removeCallbacks(mImageRotationRunnable);
        }

        if (Utility.isTabletDevice(context) && BatteryStatusMonitor.getInstance() != null) {
            BatteryStatusMonitor.getInstance().disableMonitor();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mHandler != null) {
            mHandler.removeCallbacks(mAnnouncementRunnable);
            mHandler.removeCallbacks(mImageRotationRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacks(mAnnouncementRunnable);
            mHandler.removeCallbacks(mImageRotationRunnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets adjust on rotation. The wrapper height, the menu position and the image
        // position are recomputed with the new orientation's fractions, by the same formulas as
        // animateMenu but set at once.
        if (Utility.isTabletDevice(this)) {
            ViewGroup.LayoutParams params = mMainLayoutContentWrapper.getLayoutParams();
            params.height = (int) (getViewportHeight() * getWeight(mCurrentMenuWeight));

            mMainLayoutContent.setY(getViewportHeight() * (1 - getWeight(mCurrentMenuWeight)) - mGuestInfo.getHeight());
            mImageContainer.setY((getWeight(mCurrentMenuWeight) / 2) * (getViewportHeight() * -1));

            ViewGroup.LayoutParams params2 = mMainLayoutProfile.getLayoutParams();
            float weight = 0;

            // An open profile switches to the other orientation's width, for example 0.85 to 0.50;
            // a closed one keeps weight 0, so its width becomes 0 and the content goes back to X
            // 0.
            if (mCurrentProfileWeight == PROFILE_WEIGHT_LANDSCAPE) {
                weight = PROFILE_WEIGHT_PORTRAIT;
                mCurrentProfileWeight = PROFILE_WEIGHT_PORTRAIT;
            } else if (mCurrentProfileWeight == PROFILE_WEIGHT_PORTRAIT)  {
                weight = PROFILE_WEIGHT_LANDSCAPE;
                mCurrentProfileWeight = PROFILE_WEIGHT_LANDSCAPE;
            }

            params2.width = (int) (Utility.getViewportWidth(context) * weight);
            mMainLayoutContentParent.setX(weight * Utility.getViewportWidth(context) * -1);

            // loadProfile replaces the profile fragment and sets the panel width again from the
            // current orientation.
            loadProfile();
        }
    }

    @Override
    public void onBackPressed() {
        // An open profile takes the back press and is closed. Otherwise a tablet with fragments on
        // the back stack animates one level back, and anything else falls through to the default
        // handling.
        if (mCurrentProfileWeight != CLOSED_WEIGHT) {
            closeProfile();
        } else {
            if (Utility.isTabletDevice(this) && getFragmentManager().getBackStackEntryCount() > 0) {
                final Animation aFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                final Animation aFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

                // The fade-in starts 250 ms late so the restored content is in place before it
                // shows.
                aFadeIn.setStartOffset(250);

                aFadeOut.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // popSize has already restored mCurrentMenuWeight, so the wrapper takes
                        // the previous level's height before the fragment is popped.
                        mMainLayoutContentWrapper.getLayoutParams().height = (int) (getViewportHeight() * getWeight(mCurrentMenuWeight));
                        
                        // popBackStackImmediate runs the pop at once, so the entry count checked
                        // next already reflects it.
                        getFragmentManager().popBackStackImmediate();

                        // When the last entry is gone and activity back navigation is off, the
                        // title and back button slide left by the button width plus its left
                        // margin and the button fades to 0, undoing the slide from the first
                        // fragment change.
                        if (!mEnableActivityBackNavigation && getFragmentManager().getBackStackEntryCount() == 0 && mBackButton.getAlpha() > 0) {
                            mTitle.animate().xBy(-1 * (mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin));
                            mBackButton.animate().xBy(-1 * (mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin));
                            mBackButton.animate().alpha(0);
                        }
                        
                        // The title changes only after the fade-out, so the old title stays while
                        // the old content fades.
                        popTitle();
                        
                        mMainLayoutContentWrapper.startAnimation(aFadeIn);
                    }
                });

                popSize(); // force re-evaluation of required height based on what used to be on the stack
                // popImage starts loading the previous level's image right away, during the
                // fade-out.
                popImage();
                mMainLayoutContentWrapper.startAnimation(aFadeOut);
                // animateMenu moves the menu to the restored weight while the fade-out plays.
                animateMenu();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void getViews() {
        // Phone and tablet layouts differ: mMainLayoutContent, mGuestInfo, mImageContainer,
        // mBackButton and the quick launch buttons are set only on tablets, mImageTitleContainer
        // and mMenuProgress only on phones.
        mMainLayoutContentWrapper = (LinearLayout) findViewById(R.id.MainLayout_ContentWrapper);
        mMainLayoutContentParent = (RelativeLayout) findViewById(R.id.MainLayout_ParentContentLayout);

        mMainLayoutProfile = (RelativeLayout) findViewById(R.id.MainLayout_ProfileWrapper);
        // The profile starts hidden and transparent; the drag listeners and openProfile make it
        // visible and raise its alpha.
        mMainLayoutProfile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mMainLayoutProfile.setAlpha(0f);
        mMainLayoutProfile.setVisibility(View.GONE);

        mModalOverlay = (FrameLayout) findViewById(R.id.MainLayout_ModalOverlay);
        mFadingOverlay = (FrameLayout) findViewById(R.id.MainLayout_FadingOverlay);
        mFadingOverlay.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mAnnouncement = (LinearLayout) findViewById(R.id.MainLayout_Announcement);
        mAnnouncement.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mAnnouncementTitle = (TextSwitcher) findViewById(R.id.MainLayout_AnouncementTitle);
        mAnnouncementTitle.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ((TextView) findViewById(R.id.MainLayout_AnouncementTitle1)).setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));
        ((TextView) findViewById(R.id.MainLayout_AnouncementTitle2)).setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));

        mAnnouncementSubtitle = (TextSwitcher) findViewById(R.id.MainLayout_AnouncementSubtitle);
        mAnnouncementSubtitle.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ((TextView) findViewById(R.id.MainLayout_AnouncementSubtitle1)).setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));
        ((TextView) findViewById(R.id.MainLayout_AnouncementSubtitle2)).setTextColor(mTheme.buttonAnnouncementTextPressedSelectorToActive(context));

        // Puts back the banner text when announcements were already running as the views are
        // looked up.
        if (mAnnouncementsRunning) {
            mAnnouncement.setVisibility(View.VISIBLE);
            mAnnouncementTitle.setText(AdvertisingInfo.getInstance().advertisings.get(mAnnouncementIndex).title);
            mAnnouncementSubtitle.setText(AdvertisingInfo.getInstance().advertisings.get(mAnnouncementIndex).subtitle);
        }

        mTitle = (TextSwitcher) findViewById(R.id.MainLayout_TitleText);

        mMainImage = (ImageSwitcher) findViewById(R.id.MainLayout_BackgroundImage);
        mMainImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mLogo = (ImageView) findViewById(R.id.MainLayout_LogoImage);

        // The logo loads over a transparent default; without a logo it is hidden, and on tablets
        // its placeholder too.
        if (!Utility.isStringNullOrEmpty(HotelInformation.getInstance().logo)) {
            int defaultBmp = getResources().getColor(R.color.trans);
            IceImageManager.getInstance().loadImage(this, HotelInformation.getInstance().logo, mLogo, defaultBmp);
        } else {
            mLogo.setVisibility(View.GONE);

            if (Utility.isTabletDevice(context))
                findViewById(R.id.MainLayout_LogoPlaceholder).setVisibility(View.GONE);
        }

        mHiddenSettings = (Button) findViewById(R.id.MainLayout_HiddenSettings);

        if (Utility.isTabletDevice(this)) {
            findViewById(R.id.MainLayout_FragmentBg).setBackgroundDrawable(mTheme.colorServicesBgGradient(context));

            mAnnouncement.setBackgroundDrawable(mTheme.colorAnnouncementBgGradientTrans(context));

            mMainLayoutContentWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            mMainLayoutContent = (LinearLayout) findViewById(R.id.MainLayout_Content);

            mImageContainer = (RelativeLayout) findViewById(R.id.MainLayout_ImageContainer);

            mGuestName = (TextViewPlus) findViewById(R.id.MainLayout_GuestName);
            // Name and room are hidden for global users.
            mGuestName.setVisibility(GlobalSettings.getInstance().isGlobalUser ? View.GONE : View.VISIBLE);
            mGuestName.setText(user.guestName);

            mGuestInfo = (LinearLayout) findViewById(R.id.MainLayout_GuestInfo);
            mGuestInfo.setBackgroundDrawable(mTheme.blackTransGradient(context));

            mRoom = (TextViewPlus) findViewById(R.id.MainLayout_Room);
            mRoom.setVisibility(GlobalSettings.getInstance().isGlobalUser ? View.GONE : View.VISIBLE);
            mRoom.setText(user.roomNo);

            // quick nav
            mDashboardQuickLaunchButton = (ImageButton) findViewById(R.id.MainLayout_DashboardQuickLaunch);
            mDashboardQuickLaunchButton.setImageDrawable(mTheme.dashboardSelector(context));
            // The dashboard shortcut shows only on in-room devices with the dashboard enabled; its
            // click clears fragments and finishes this activity.
            mDashboardQuickLaunchButton.setVisibility(GlobalSettings.getInstance().isInRoomDevice && GlobalSettings.getInstance().dashboardEnabled ? View.VISIBLE : View.GONE);

            mWeatherQuickLaunchButton = (ButtonPlus) findViewById(R.id.MainLayout_WeatherQuickLaunch);
            mWeatherQuickLaunchButton.setVisibility(View.GONE);

            mBackButton = (ImageButton) findViewById(R.id.MainLayout_Back);
            mBackButton.setImageDrawable(mTheme.navBackButtonSelector(context));
            mBackButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            Animation aFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            Animation aFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

            // Both title fades last 250 ms, matching the 250 ms offsets and delays used by the
            // menu animations.
            aFadeIn.setDuration(250);
            aFadeOut.setDuration(250);

            aFadeIn.setAnimationListener(new SimpleAnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);

                    // With activity back navigation on, a hidden back button slides in after a
                    // title fade-in, moving the title right by the button width plus its left
                    // margin.
                    if (mEnableActivityBackNavigation && mBackButton.getAlpha() == 0) {
                        mTitle.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                        mBackButton.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                        mBackButton.animate().alpha(1);
                    }
                }
            });

            mTitle.setInAnimation(aFadeIn);
            mTitle.setOutAnimation(aFadeOut);

            // For the public venue the title consumes every touch, so its click listener is not
            // triggered.
            if (GlobalSettings.getInstance().rsVenue.equalsIgnoreCase("public")) {
                mTitle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }

            mTopBar = findViewById(R.id.MainLayout_TopBar);
            mTopBar.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // The size stack starts with MENU_WEIGHT as the home level that later levels return
            // to.
            pushSize(MENU_WEIGHT);

            // First placement uses a fixed 100 dp where later placements use the guest bar height.
            // In portrait at 1920 pixels and a density of 3, the content goes to 1920 * 0.70 - 300
            // = 1044 and the image to -288.
            float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            mMainLayoutContent.setY((getViewportHeight() * (1 - getWeight(mCurrentMenuWeight)) - offset));
            mImageContainer.setY((getWeight(mCurrentMenuWeight) / 2) * (getViewportHeight() * -1));

            mBatteryLevelIndicator = (ImageView) findViewById(R.id.MainLayout_batterylevelindicator);
            mBatteryChargeIndicator = (ImageView) findViewById(R.id.MainLayout_batterychargeindicator);

            loadMainMenuTablet();
        } else {
            findViewById(R.id.MainLayout_ParentContentLayout).setBackgroundDrawable(mTheme.colorServicesBgGradient(context));
            findViewById(R.id.MainLayout_Header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
            ((ImageView) findViewById(R.id.MainLayout_ImageGradient)).setImageDrawable(mTheme.blackTransGradient(context));

            mImageTitleContainer = (RelativeLayout) findViewById(R.id.MainLayout_ImageTitleContainer);
            mAnnouncement.setBackgroundDrawable(mTheme.colorAnnouncementBgGradient(context));

            iceScrollView = (IceScrollView) findViewById(R.id.MainLayout_ScrollView);
            // Phones hand the scroll view and background image to the inherited iceScrollView and
            // baseImage fields.
            baseImage = mMainImage;

            if (HomeInfo.getInstance().HomeImages != null && HomeInfo.getInstance().HomeImages.size() > 0) {
                mMenuProgress = (ProgressBar) findViewById(R.id.MainLayout_MenuProgress);
            } else {
                mMenuProgress = (ProgressBar) findViewById(R.id.MainLayout_MenuProgressNoImage);
            }

            mMenuProgress.setVisibility(View.VISIBLE);

            loadMainMenuPhone();
        }

        // The profile fragment loads on both layouts and opens at once if the intent asked for
        // messages.
        loadProfile();

        if (mNavigateToMessages) {
            openProfile();
            mNavigateToMessages = false;
        }
    }

    @Override
    protected void setListeners() {
        // Tablets drag the profile open from the background image, phones from a gesture overlay;
        // on both the modal overlay drags or taps it closed.
        if (Utility.isTabletDevice(this)) {
            mDashboardQuickLaunchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFragments();
                    finish();
                }
            });

            mWeatherQuickLaunchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeatherDialogFragment weatherDialogFragment = new WeatherDialogFragment();
                    weatherDialogFragment.show(getFragmentManager(), "WeatherDialogFragment");
                }
            });

            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button is disabled for one second so repeated taps cannot start
                    // several back animations at once.
                    mBackButton.setEnabled(false);

                    onBackPressed();

                    mBackButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBackButton.setEnabled(true);
                        }
                    }, 1000);
                }
            });

            mMainImage.setOnTouchListener(mOpenBasementTouchListener);

            mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title acts as back only while the back button is visible.
                    if (mBackButton.getAlpha() > 0)
                        mBackButton.performClick();
                }
            });

            mLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putBoolean("parentEnabled", mEnableActivityBackNavigation);

                    NavigationDialogFragment dialogFragment = new NavigationDialogFragment();
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getFragmentManager(), "NavigationDialogFragment");
                }
            });
        } else {
            findViewById(R.id.MainLayout_GestureOverlay).setOnTouchListener(mOpenBasementTouchListener);
        }

        // Set listeners common to both tablet and phone
        mModalOverlay.setOnTouchListener(mCloseBasementTouchListener);
        mAnnouncement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AdvertisingInfo.getInstance().advertisings != null && AdvertisingInfo.getInstance().advertisings.size() > 0) {
                    Bundle args = new Bundle();
                    // The detail dialog gets the index of the announcement shown at that moment.
                    args.putInt("announcementIndex", mAnnouncementIndex);

                    AnnouncementDetailDialogFragment dialogFragment = new AnnouncementDetailDialogFragment();
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getFragmentManager(), "AnnouncementDetailDialogFragment");
                }
            }
        });

        mLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("parentEnabled", mEnableActivityBackNavigation);

                NavigationDialogFragment dialogFragment = new NavigationDialogFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(getFragmentManager(), "NavigationDialogFragment");
            }
        });
    }

    @Override
    protected void setIceDescriptions() {
        // Replaces the home title with the localized welcome label rather than adding a level.
        pushTitleToTop(IceDescriptions.get("home", "welcomeLabel"));
    }

    /* ************************************************************
     * Layout Loaders
	 * ************************************************************ */ 
    private void loadMainMenuTablet() {
        // Installs the main menu fragment with a change listener. Each change fades the content
        // out, pushes title, size and image, and moves the menu; when the fade-out ends it swaps
        // in the fragment on the back stack and fades back in.
        pushTitleToTop(IceDescriptions.get("home", "welcomeLabel"));

        final FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        final MainMenuFragment fragment = new MainMenuFragment();
        fragment.setChangeFragmentListener(new BaseIceFragment.ChangeFragmentListener() {
            @Override
            public void changeFragment(final BaseIceFragment fragment, String titleText, String image, float size) {
                final Animation aFadeIn = AnimationUtils.loadAnimation(MainIceActivity.this, android.R.anim.fade_in);
                final Animation aFadeOut = AnimationUtils.loadAnimation(MainIceActivity.this, android.R.anim.fade_out);
                
                aFadeIn.setStartOffset(250);
                
                aFadeOut.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // pushSize has already set mCurrentMenuWeight, so the wrapper takes the
                        // new level's height before the fragment replaces the old one.
                        mMainLayoutContentWrapper.getLayoutParams().height = (int) (getViewportHeight() * getWeight(mCurrentMenuWeight));

                        IceLogger.d(TAG, "loading fragment: " + fragment.toString());
                        FragmentTransaction ftFade = fm.beginTransaction();
                        // Each change goes onto the back stack under the fragment's tag;
                        // onBackPressed pops it.
                        ftFade.replace(R.id.MainLayout_ContentFragment, fragment).addToBackStack(fragment.getIdentifierTag());
                        ftFade.commit();

                        mMainLayoutContentWrapper.startAnimation(aFadeIn);

                        // On the first change with activity back navigation off, the back button
                        // slides in and becomes visible.
                        if (!mEnableActivityBackNavigation && mBackButton.getAlpha() == 0) {
                            mTitle.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                            mBackButton.animate().xBy(mBackButton.getWidth() + ((LinearLayout.LayoutParams) mBackButton.getLayoutParams()).leftMargin);
                            mBackButton.animate().alpha(1);
                        }
                    }
                });
                
                mMainLayoutContentWrapper.startAnimation(aFadeOut);
                
                // Title, size and image are pushed at once while the fade-out runs; a null title
                // repeats the current one.
                pushTitle(titleText);
                pushSize(size);
                pushImage(image, false);

                animateMenu();
            }
        });

        // The wrapper starts transparent at the home height and fades in after the menu is
        // committed.
        mMainLayoutContentWrapper.setAlpha(0);

        ViewGroup.LayoutParams params = mMainLayoutContentWrapper.getLayoutParams();
        params.height = (int) (getViewportHeight() * getWeight(mCurrentMenuWeight));

        ft.replace(R.id.MainLayout_ContentFragment, fragment, "MainMenuFragment");
        ft.commit();

        mMainLayoutContentWrapper.animate().alpha(1);
    }

    private void loadMainMenuPhone() {
        // Phones stack fragments over a hidden menu. pushFragment hides the menu wrapper and
        // replaces the stack container, and a back stack listener shows the wrapper again once the
        // stack is empty.
        pushTitleToTop(IceDescriptions.get("home", "welcomeLabel"));

        final MainMenuFragment fragment = new MainMenuFragment();
        fragment.setPhoneFragmentStackListener(new BaseIceFragment.PhoneFragmentStackListener() {
            @Override
            public void pushFragment(BaseIceFragment fragment, Bitmap currentVisibleBitmap) {
                mMainLayoutContentWrapper.setVisibility(View.GONE);

                // A bitmap passed in is used as is; otherwise one is drawn from the shown
                // background image at its intrinsic size, and a drawable without a size leaves the
                // fragment's bitmap unset.
                if (currentVisibleBitmap != null) {
                    fragment.currentVisibleBitmap = currentVisibleBitmap;
                } else if (fragment != null) {
                    // render the currently shown background image into a bitmap for the pushed fragment
                    Drawable drawable = ((ImageView) mMainImage.getCurrentView()).getDrawable();

                    if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);

                        fragment.currentVisibleBitmap = bitmap;
                    }
                }

                // A null fragment only hides the menu wrapper; no transaction is committed.
                if (fragment != null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.MainLayout_FragmentStack, fragment).addToBackStack(fragment.getIdentifierTag());
                    ft.commit();
                }
            }
        });
        fragment.setOnDataLoadedListener(new BaseIceFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded() {
                // The spinner gives way to the menu once the fragment has loaded its data.
                mMenuProgress.setVisibility(View.GONE);
                mMainLayoutContentWrapper.setVisibility(View.VISIBLE);
            }
        });

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.MainLayout_ContentFragment, fragment, "MainMenuFragment");
        ft.commit();

        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only an empty stack brings the menu back; popping one of several stacked
                // fragments leaves it hidden.
                if (getFragmentManager().getBackStackEntryCount() == 0)
                    mMainLayoutContentWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadProfile() {
        // Replaces the profile fragment on each call, using commitAllowingStateLoss so a call
        // after the state is saved does not throw, then sizes the panel to the orientation's
        // fraction of the viewport width.
        IceLogger.d(TAG, "loading profile fragment");

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ProfileFragment fragment = new ProfileFragment();
        ft.replace(R.id.MainLayout_ProfileFragment, fragment, "ProfileFragment");
        ft.commitAllowingStateLoss();

        // For example a 1080-pixel portrait width gives about 918 pixels and a 1920-pixel
        // landscape width 960.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMainLayoutProfile.getLayoutParams().width = (int) (PROFILE_WEIGHT_LANDSCAPE * Utility.getViewportWidth(context));
        } else {
            mMainLayoutProfile.getLayoutParams().width = (int) (PROFILE_WEIGHT_PORTRAIT * Utility.getViewportWidth(context));
        }
    }

    /* ************************************************************
     * Layout Methods
	 * ************************************************************ */ 
    private void openProfile() {
        // Marks the profile open with the orientation's weight and animates over 250 ms to the end
        // state a full drag reaches: content shifted left by the panel width, profile at full
        // alpha and scale, overlay at 0.8.
        mMainLayoutProfile.setVisibility(View.VISIBLE);

        int contentX;
        int contentXOffset;

        // Only the weight differs by orientation; at 1080 pixels in portrait the content moves to
        // about -918.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCurrentProfileWeight = PROFILE_WEIGHT_LANDSCAPE;

            contentX = (int) (Utility.getViewportWidth(context) * mCurrentProfileWeight);
            contentXOffset = (contentX * -1);
        } else {
            mCurrentProfileWeight = PROFILE_WEIGHT_PORTRAIT;

            contentX = (int) (Utility.getViewportWidth(context) * mCurrentProfileWeight);
            contentXOffset = (contentX * -1);
        }

        mFadingOverlay.setVisibility(View.VISIBLE);
        // The modal overlay is made visible so its listener handles the drag or tap that closes
        // the panel.
        mModalOverlay.setVisibility(View.VISIBLE);

        mMainLayoutContentParent.animate().setDuration(250).translationX(contentXOffset);
        mMainLayoutProfile.animate().setDuration(250).alpha(1);
        mMainLayoutProfile.animate().setDuration(250).scaleX(1);
        mMainLayoutProfile.animate().setDuration(250).scaleY(1);
        mFadingOverlay.animate().setDuration(250).alpha(0.8f);
    }

    private void closeProfile() {
        // The weight is cleared at once, so other code treats the panel as closed even while it
        // animates out.
        mCurrentProfileWeight = CLOSED_WEIGHT;

        mMainLayoutProfile.animate().setDuration(250).alpha(0);
        mMainLayoutProfile.animate().setDuration(250).scaleX(0.75f);
        mMainLayoutProfile.animate().setDuration(250).scaleY(0.75f);
        mFadingOverlay.animate().setDuration(250).alpha(0);

        final ViewPropertyAnimator vpa = mMainLayoutContentParent.animate().setDuration(250);
        // Overlays and panel are hidden only once the content has slid back; the listener then
        // removes itself so later animations on this view do not hide them again.
        vpa.setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mModalOverlay.setVisibility(View.GONE);
                mFadingOverlay.setVisibility(View.GONE);
                mMainLayoutProfile.setVisibility(View.GONE);

                vpa.setListener(null);
            };
        });
        vpa.translationX(0);
    }


    /**
     * Fetches the guest's advertisings for the current language and device on a worker thread,
     * parses them into AdvertisingInfo on success, and starts the banner on the main thread if any
     * arrived.
     */
    private AsyncTask mSetupAnnouncementTask = new AsyncTask() {
        @Override
        protected Object doInBackground(Object[] objects) {
            JSONBuilder args = new JSONBuilder();
            args.addField("guestId", user.guestUserId);
            args.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
            args.addField("ifInternet", "0");
            args.addField("device", GlobalSettings.getInstance().deviceId);

            ServiceResponse res = Utility.post(GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/getUserAdvertisings", args.toString());
    
            // On failure the list stays as cleared in onStart and the banner is not started.
            if (res.success()) {
                AdvertisingInfo.getInstance().parseJson(res.mResponse);
            }
    
            // Written on the worker thread before onPostExecute posts the runnable, so the first
            // advance gives index 0.
            mAnnouncementIndex = -1;

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (AdvertisingInfo.getInstance().advertisings != null && AdvertisingInfo.getInstance().advertisings.size() > 0) {
                mHandler.post(mAnnouncementRunnable);
                mAnnouncementsRunning = true;
            }
        } 
    };

    public void updateWeather() {
        // Tablets without the dashboard load weather in the background and show the current
        // temperature on the quick launch button in the unit GlobalSettings prefers.
        if (Utility.isTabletDevice(this)) {
            if (!GlobalSettings.getInstance().dashboardEnabled) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        WeatherInfo.getInstance().loadWeather();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        try {
                            double temp = Double.parseDouble(WeatherInfo.getInstance().CurrentT);
                            boolean convertToCel;
                            boolean convertToFar;

                            // Scale F marks a Fahrenheit source; any other scale is treated as
                            // Celsius.
                            convertToCel = WeatherInfo.getInstance().Scale.equalsIgnoreCase("F");
                            convertToFar = !convertToCel;

                            if (GlobalSettings.getInstance().isCelsius() && convertToCel) {
                                // Example: 68 F for a Celsius preference gives (68 - 32) * 5 / 9 =
                                // 20; 20 C for a Fahrenheit preference gives 20 * 9 / 5 + 32 = 68.
                                temp = (temp - 32) * 5 / 9;

                                // The cast truncates toward zero, so 21.7 shows as 21.
                                mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber((int) temp) + WeatherFragment.DEGREE_C);
                            } else if (!GlobalSettings.getInstance().isCelsius() && convertToFar) {
                                temp = temp * 9 / 5 + 32;

                                mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber((int) temp) + WeatherFragment.DEGREE_F);
                            } else {
                                // When source and preference already match, the value is shown
                                // unconverted with the preferred sign.
                                if (GlobalSettings.getInstance().isCelsius() && convertToFar) {
                                    mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber((int) temp) + WeatherFragment.DEGREE_C);
                                } else if (!GlobalSettings.getInstance().isCelsius() && convertToCel) {
                                    mWeatherQuickLaunchButton.setText(IceNumberManager.formatNumber((int) temp) + WeatherFragment.DEGREE_F);
                                }
                            }

                            mWeatherQuickLaunchButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();

                            mWeatherQuickLaunchButton.setVisibility(View.GONE);
                        }

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Toggles the profile for clicks from a Button or ImageButton, using mCurrentProfileWeight as
     * the open test. Closing hides the panel at once, before closeProfile's animation ends.
     */
    public void onFragmentProfileClick(View v) {
        if (v instanceof Button || v instanceof ImageButton) {
            if (mCurrentProfileWeight == CLOSED_WEIGHT) {
                openProfile();
                mMainLayoutProfile.setVisibility(View.VISIBLE);
            } else {
                closeProfile();
                mMainLayoutProfile.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads an image into the background switcher on a pool thread, keeping the current picture
     * when the result is null, and records it: with top set it replaces index 0, otherwise it
     * becomes a new level. A null or empty image is not recorded and, on phones, hides the title
     * image container.
     */
    public void pushImage(String image, boolean top) {
        if (!Utility.isStringNullOrEmpty(image)) {
            if (!Utility.isTabletDevice(context)) {
                mImageTitleContainer.setVisibility(View.VISIBLE);
            }

            new AsyncTask<Object, Object, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Object... params) {
                    return IceImageManager.getInstance().getRemoteImage(context, image);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        mMainImage.setImageDrawable(new BitmapDrawable(bitmap));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mImageStack == null) {
                mImageStack = new Stack<>();
            }

            if (top) {
                // Removing index 0 before inserting keeps the size unchanged; on an empty stack
                // the image becomes the only entry.
                if (!mImageStack.isEmpty()) {
                    mImageStack.remove(0);
                }

                mImageStack.add(0, image);
            } else {
                mImageStack.push(image);
            }
        } else {
            if (!Utility.isTabletDevice(context)) {
                mImageTitleContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the top image and, if any remains, loads the new top into the background; popping the
     * last one leaves the current picture on screen.
     */
    private void popImage() {
        if (mImageStack != null && !mImageStack.isEmpty() ) {
            String val = mImageStack.pop();
            IceLogger.d(TAG, "popping value: " + val);

            if (!mImageStack.isEmpty()) {
                new AsyncTask<Object, Object, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Object... params) {
                        return IceImageManager.getInstance().getRemoteImage(context, mImageStack.peek());
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap != null) {
                            mMainImage.setImageDrawable(new BitmapDrawable(bitmap));
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Replaces the bottom title, the home level, and sets it on the switcher; with an empty stack
     * it pushes instead, and a null title changes nothing.
     */
    private void pushTitleToTop(String titleText) {
        if (mTitleStack == null) {
            mTitleStack = new Stack<>();
        }

        if (titleText != null) {
            IceLogger.d(TAG, "pushing value to top: " + titleText);

            if (mTitleStack.size() > 0) {
                mTitleStack.remove(0);
                mTitleStack.add(0, titleText);

                mTitle.setText(titleText);
            } else {
                pushTitle(titleText);
            }
        }
    }

    /**
     * Pushes and shows a title; a null title repeats the current top so each level has a title to
     * return to.
     */
    private void pushTitle(String titleText) {
        if (mTitleStack == null) {
            mTitleStack = new Stack<>();
        }

        if (titleText == null) {
            titleText = mTitleStack.peek();
            IceLogger.d(TAG, "value was null, using: " + titleText);
        }

        IceLogger.d(TAG, "pushing value: " + titleText);
        mTitle.setText(titleText);
        mTitleStack.push(titleText);
    }

    /**
     * Removes the top title and shows the one below; popping the last one leaves the shown text as
     * it is.
     */
    private void popTitle() {
        if (!mTitleStack.isEmpty()) {
            String val = mTitleStack.pop();
            IceLogger.d(TAG, "popping value: " + val);

            if (!mTitleStack.isEmpty()) {
                mTitle.setText(mTitleStack.peek());
            }
        }
    }

    /**
     * The stack is created on first use; every push also makes the pushed weight current.
     */
    private void pushSize(float size) {
        if (mSizeStack == null) {
            mSizeStack = new Stack<>();
        }

        IceLogger.d(TAG, "pushing value: " + size);

        mCurrentMenuWeight = size;
        mSizeStack.push(size);
    }

    /**
     * After a pop the new top becomes the current weight; popping the last entry leaves the weight
     * unchanged.
     */
    private void popSize() {
        if (!mSizeStack.isEmpty()) {
            Float val = mSizeStack.pop();
            IceLogger.d(TAG, "popping value: " + val);

            if (!mSizeStack.isEmpty())
                mCurrentMenuWeight = mSizeStack.peek().floatValue();
        }
    }

    /**
     * Moves the menu content and the image holder to the positions for mCurrentMenuWeight after
     * 250 ms, matching the fade-in offset. Going full screen hides the top bar first; leaving it
     * brings the bar back only after the content has moved.
     */
    private void animateMenu() {
        if (mCurrentMenuWeight == FULL_SCREEN_WEIGHT && mTopBar.getAlpha() == 1) {
            mTopBar.animate().alpha(0);
            mTopBar.animate().yBy(mTheme.dpToPx(context, -150));

            mHiddenSettings.setVisibility(View.GONE);
        }

        // In portrait at 1920 pixels with a 200-pixel guest bar: MENU_WEIGHT gives 1920 * 0.70 -
        // 200 = 1144 and image -288, INFO_WEIGHT gives 568 and -576, FULL_SCREEN_WEIGHT gives 1920
        // * 200/1920 - 200 = 0, the top.
        mMainLayoutContent.animate().setStartDelay(250).translationY(getViewportHeight() * (1 - getWeight(mCurrentMenuWeight)) - mGuestInfo.getHeight()).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Checked when the delayed move ends, so the top bar returns only if the weight is
                // still not full screen at that time.
                if (mCurrentMenuWeight != FULL_SCREEN_WEIGHT && mTopBar.getAlpha() < 1) {
                    mTopBar.animate().alpha(1);
                    mTopBar.animate().yBy(mTheme.dpToPx(context, 150));

                    mHiddenSettings.setVisibility(View.VISIBLE);
                }
            }
        });;
        mImageContainer.animate().setStartDelay(250).translationY((getWeight(mCurrentMenuWeight) / 2) * (getViewportHeight() * -1));
    }

    /**
     * Turns a symbolic weight into the fraction of the viewport height the menu takes.
     * FULL_SCREEN_WEIGHT leaves room only for the guest bar, for example 1 - 200/1920, about
     * 0.896; MENU_WEIGHT and INFO_WEIGHT take the orientation fractions; anything else gives 0.
     */
    private float getWeight(float weightIn) {
        float weightOut = 0;

        if (weightIn == FULL_SCREEN_WEIGHT) {
            weightOut = 1 - (((float) mGuestInfo.getHeight() / getViewportHeight()));
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (weightIn == MENU_WEIGHT) {
                    weightOut = MENU_WEIGHT_LANDSCAPE;
                } else if (weightIn == INFO_WEIGHT) {
                    weightOut = INFO_WEIGHT_LANDSCAPE;
                }  else {
                    weightOut = 0;
                }
            } else {
                if (weightIn == MENU_WEIGHT) {
                    weightOut = MENU_WEIGHT_PORTRAIT;
                } else if (weightIn == INFO_WEIGHT) {
                    weightOut = INFO_WEIGHT_PORTRAIT;
                } else {
                    weightOut = 0;
                }
            }
        }

        return weightOut;
    }

    /**
     * Returns the display height minus the status bar on devices that are not in-room; in-room
     * devices use the full display height.
     */
    private float getViewportHeight() {
        int statusBarHeight = 0;

        if (!GlobalSettings.getInstance().isInRoomDevice) {
            View contentView = getWindow().findViewById(android.R.id.content);
            // The content view's top plus its padding gives the space above the app's content once
            // the window is laid out.
            statusBarHeight = contentView.getTop() + contentView.getPaddingTop();

            // before the first layout the content offset is unknown, fall back to the system status bar height
            if (!mInitialized && statusBarHeight == 0) {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
        }

        return context.getResources().getDisplayMetrics().heightPixels - statusBarHeight;
    }

    /**
     * Handler on the thread that creates it, holding the activity through a WeakReference;
     * messages reach the default handling only while the activity is still reachable.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainIceActivity> mActivity;

        public MainHandler(MainIceActivity activity) {
            mActivity = new WeakReference<MainIceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainIceActivity activity = mActivity.get();

            if (activity != null) {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Base for the posted runnables: run resolves the weak reference and calls execute only while
     * the activity exists, passing it in so the body reaches fields through that parameter.
     */
    private static abstract class MainRunnable implements Runnable {
        private final WeakReference<MainIceActivity> mActivity;

        public MainRunnable(MainIceActivity activity) {
            mActivity = new WeakReference<MainIceActivity>(activity);
        }

        @Override
        public void run() {
            MainIceActivity activity = mActivity.get();

            if (activity != null) {
                execute(activity);
            }
        }

        public abstract void execute(MainIceActivity activity);
    }
}
