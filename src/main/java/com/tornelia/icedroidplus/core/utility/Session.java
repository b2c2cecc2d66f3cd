/*
 * Keeps one shared session that loads the property data and logs the guest in, then refreshes the
 * guest, messages and menus on demand. create starts parallel background loads (languages followed
 * by login, hotel information, home info, and descriptions). postDataLoaded tells the
 * created-listeners once the languages, initial user, hotel and home flags are all set. update
 * throttles repeat requests from each source and uses cached timestamps to choose between
 * re-sending the current data and running a fresh login. A fresh login is followed by parallel
 * message and menu fetches, and postDataUpdated notifies the update listeners once the user,
 * messages and menus flags are all true. mLoadedSuccessfully is AND-ed across every step and
 * passed to each callback; the static listener lists outlive any one Session instance.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.CardMenu;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

public class Session {
    public static final String TAG = "Session";
    private static Session mSession;
    private static List<OnSessionCreatedListener> mOnSessionCreatedListeners;
    private static List<OnSessionUpdatedListener> mOnSessionUpdatedListeners;

    /**
     * Compared against seconds elapsed in update, so the long timestamp is refreshed at most about
     * once an hour unless forced.
     */
    private static final long UPDATE_INTERVAL_LONG = 3600;

    public List<GenericMenu> mMenus;
    public List<Message> mMessages;
    public int mUnreadMessageCount;
    public GuestReservation mGuestReservation;

    private boolean mLoadedInitialUser;
    private boolean mLoadedHotelInformation;
    private boolean mLoadedHomeInfo;
    private boolean mLoadedLanguages;
    private boolean mLoadedUser;
    private boolean mLoadedMessages;
    private boolean mLoadedMenus;
    /**
     * Starts true. Each load step ANDs its outcome into it, so one failure keeps it false for the
     * rest of the round. update sets it back to true at the start of each round.
     */
    private boolean mLoadedSuccessfully = true;

    /**
     * Maps an update source to the millis of its last accepted request. Skipped requests are not
     * recorded, so the one-second window counts from the last accepted request.
     */
    private Map<String, Long> mUpdateTimeTracker;

    /**
     * Returns null until create has run at least once.
     */
    public static Session getInstance() {
        return mSession;
    }

    /**
     * With an existing session and no force, only re-posts the created callback. That callback
     * fires only if all four load flags are already set.
     */
    public static void create(final Context context, boolean force) {
        if (mSession == null || force) {
            mSession = new Session();
            // Phone-sized in-room devices start the round as failed, so created-listeners receive
            // false whatever the loads return.
            if (!Utility.isTabletDevice(context) && GlobalSettings.getInstance().isInRoomDevice) {
                mSession.mLoadedSuccessfully = false;
            }
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... arg0) {
                    // Languages load first in this task because the login below needs the device's
                    // language id.
                    PropertyLanguage.getInstance().load(context, GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getLanguages");
                    mSession.mLoadedLanguages = true;
                    // Success also requires that the device's chosen language id exists in the
                    // loaded list.
                    mSession.mLoadedSuccessfully = mSession.mLoadedSuccessfully && PropertyLanguage.getInstance().findById(PropertyLanguage.getInstance().getLanguageId(context)) != null;

                    //If languages were loaded successfully try to login user
                    if (mSession.mLoadedSuccessfully) {
                        // Clears any previous guest so performLogin decides the login result on
                        // fresh data.
                        GuestUserInfo.getInstance().clearUser();
                        boolean result = true;
                        // In-room devices skip login, so result stays true for them.
                        if (!GlobalSettings.getInstance().isInRoomDevice) {
                            result = mSession.performLogin(context, PropertyLanguage.getInstance().getLanguageId(context));
                        }
                        mSession.mLoadedSuccessfully &= result;
                    }
                    // Set even when login fails or is skipped so postDataLoaded can still fire
                    // and report false rather than waiting forever.
                    mSession.mLoadedInitialUser = true;

                    // Each of the three flagged tasks calls postDataLoaded after setting its flag.
                    // The task that finishes last sees all flags set and notifies the listeners.
                    mSession.postDataLoaded();

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... arg0) {
                    HotelInformation.getInstance().loadHotelInformation(context);
                    mSession.mLoadedHotelInformation = true;
                    mSession.postDataLoaded();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... arg0) {
                    HomeInfo.getInstance().loadHomeInfo(context, PropertyLanguage.getInstance().getLanguageId(context));
                    mSession.mLoadedHomeInfo = true;
                    mSession.postDataLoaded();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... arg0) {
                    // Sets no flag, so creation listeners do not wait for the descriptions.
                    IceDescriptions.loadICEDescriptions(context, PropertyLanguage.getInstance().getLanguageId(context));
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mSession.postDataLoaded();
        }
    }

    public static void update(final Context context, boolean force, String updateSource) {
        if (mSession != null) {
            // Treats this round as successful until login, messages or menus report a failure.
            mSession.mLoadedSuccessfully = true;
            DateTime currentTime = DateTime.now();
            DateTime lastUpdateTime;
            DateTime lastUpdateLongTime;

            final long currentTimeMillis = currentTime.getMillis();

            // The first update creates the map and is never skipped. Example: source "resume"
            // accepted at 5000 ms, asked again at 5600 ms: 600 < 1000, so it returns; asked at
            // 6100 ms, it runs and records 6100.
            if (mSession.mUpdateTimeTracker == null) {
                mSession.mUpdateTimeTracker = new HashMap<>();
            } else if (mSession.mUpdateTimeTracker.containsKey(updateSource) && currentTimeMillis - mSession.mUpdateTimeTracker.get(updateSource) < 1000) {
                //Skip the update if this source requested one less than a second ago
                return;
            }

            //Track this new update
            mSession.mUpdateTimeTracker.put(updateSource, currentTimeMillis);

            //Determine if the user shall be updated
            final boolean shouldUpdate = (Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestUserId)) || mSession.mMessages == null || mSession.mMenus == null || force;

            // Timestamps are cached as DateTime strings. When one is missing, the epoch is used,
            // so the elapsed time is huge and the interval checks always pass.
            if (IceCache.contains(context, "lastSessionUpdateShort")) {
                lastUpdateTime = new DateTime(IceCache.get(context, "lastSessionUpdateShort", null));
            } else {
                lastUpdateTime = new DateTime().withMillis(0);
            }

            if (IceCache.contains(context, "lastSessionUpdateLong")) {
                lastUpdateLongTime = new DateTime(IceCache.get(context, "lastSessionUpdateLong", null));
            } else {
                lastUpdateLongTime = new DateTime().withMillis(0);
            }

            // Elapsed whole seconds. Example: last short update at 10:00:00, now 10:04:30, gives
            // 270; with an updateInterval of 300 and shouldUpdate false, the fast path is taken.
            final long secondsSinceLastShortUpdate = (currentTime.getMillis() - lastUpdateTime.getMillis()) / 1000;
            final long secondsSinceLastLongUpdate = (currentTime.getMillis() - lastUpdateLongTime.getMillis()) / 1000;

            final DateTime finalCurrentTime = currentTime;
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    if (secondsSinceLastShortUpdate < GlobalSettings.getInstance().updateInterval && !shouldUpdate) {
                        // Fast path: re-posts existing data. Listeners are called only if the
                        // previous round left all three flags true.
                        mSession.postDataUpdated(context);
                    } else {
                        // Cleared first so that no update callback fires until login, messages and
                        // menus have all finished again.
                        mSession.mLoadedUser = false;
                        mSession.mLoadedMessages = false;
                        mSession.mLoadedMenus = false;
                        // Captured before login so a change of guest can be detected afterwards.
                        String previousGuestIdValue = GuestUserInfo.getInstance().guestUserId;
                        mSession.mLoadedUser = mSession.performLogin(context, PropertyLanguage.getInstance().getLanguageId(context));
                        if (mSession.mLoadedUser) {
                            //If the guest changed, reset the in room settings
                            if (previousGuestIdValue != null && !previousGuestIdValue.equals(GuestUserInfo.getInstance().guestUserId)) {
                                //Reset cached menu information as well as in room settings.
                                GuestUserInfo.getInstance().clearCachedData();
                                resetInRoomSettings(context);
                            }

                        } else {
                            //Reset cached menu information as well as in room settings.
                            GuestUserInfo.getInstance().clearCachedData();
                            resetInRoomSettings(context);
                        }

                        // The login outcome is folded into the round's success. The flag is then
                        // set true regardless, so the round can still complete and report false.
                        mSession.mLoadedSuccessfully &= mSession.mLoadedUser;
                        mSession.mLoadedUser = true;
                        // Usually notifies nobody, because the messages and menus flags were
                        // cleared above. The two fetches below each call it again, and the one
                        // that finishes last triggers the callbacks.
                        mSession.postDataUpdated(context);
                        mSession.updateMessages(context);
                        mSession.updateMenus(context);
                        //Update the time that the last update occurred.
                        IceCache.put(context, "lastSessionUpdateShort", finalCurrentTime.toString());
                    }

                    // Refreshed once at least 3600 seconds have passed since the last write, or
                    // when forced.
                    if (secondsSinceLastLongUpdate >= UPDATE_INTERVAL_LONG || force) {
                        IceCache.put(context, "lastSessionUpdateLong", finalCurrentTime.toString());
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            IceLogger.d(TAG, "Session is null in updater.");
        }
    }

    /**
     * Looks the guest up by reservation when mGuestReservation is set, otherwise by the stored
     * guest identifier. Success means only that a non-empty guestUserId is present afterwards. The
     * boolean from the storage call decides whether listeners hear onGuestUserUnavailable when no
     * guest id came back.
     */
    public boolean performLogin(Context context, String languageId) {
        boolean result;

        boolean guestUserUnavailableDelta;
        if (mGuestReservation != null) {
            //Try to authenticate user by mGuestReservation value
            guestUserUnavailableDelta = GuestUserInfoStorage.loadGuestUserInfoByGNR(mGuestReservation, GlobalSettings.getInstance().icsUrl, languageId);
        } else {
            //Try to authenticate user by guest identifier
            guestUserUnavailableDelta = GuestUserInfoStorage.loadGuestUserInfo(languageId);
        }

        IceLogger.d(TAG, "user: " + GuestUserInfo.getInstance().guestUserId);
        IceLogger.d(TAG, "name: " + GuestUserInfo.getInstance().guestName);
        IceLogger.d(TAG, "error: " + GuestUserInfo.getInstance().errorMessage);

        //If no guestId was returned an error occurred
        if (!Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestUserId)) {
            //Reset the message read cache if it belongs to another user.
            SharedPreferences messageReadCache = context.getSharedPreferences(context.getString(R.string.messages_read_cache), Context.MODE_PRIVATE);
            // The read cache stores one entry per read message id, plus a "currentUser" entry
            // naming the guest the entries belong to.
            String currentUser = messageReadCache.getString("currentUser", null);
            // Clearing on a guest change stops one guest's read marks from hiding another guest's
            // unread messages.
            if (currentUser == null || !GuestUserInfo.getInstance().guestUserId.equals(currentUser)) {
                IceLogger.d(TAG, "Resetting Message Cache");
                SharedPreferences.Editor editor = messageReadCache.edit();
                editor.clear();
                editor.putString("currentUser", GuestUserInfo.getInstance().guestUserId);
                editor.apply();
            }

            result = true;
        } else {
            if (guestUserUnavailableDelta) {
                //The request succeeded but no guest was returned.
                postGuestUserUnavailable();
            }
            result = false;
        }

        return result;
    }

    /**
     * Applies only on in-room devices. Restores guest-adjustable settings to defaults when the
     * guest changes or login fails.
     */
    private static void resetInRoomSettings(Context context) {
        //Clear TV specific cache user settings
        if (GlobalSettings.getInstance().isInRoomDevice) {
            //Reset 24hr time setting
            String time24 = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            // Defaults to 12-hour when the system setting is absent; only the exact value "24"
            // selects 24-hour.
            boolean is24 = false;
            //time24 will be null if there is no setting visible.
            if (time24 != null) {
                if (time24.equals("24"))
                    is24 = true;
                else
                    is24 = false;
            }
            //Reset location setting
            IceCache.put(context, "locationEnabled", true);
            //Reset weather unit
            IceCache.put(context, "weatherUnit", null);
            IceCache.put(context, "users_preferred_weather_unit", null);
            //Reset distance unit
            IceCache.put(context, "distanceUnit", true);
            //Reset to system 24hr setting
            IceCache.put(context, "time24Hour", is24);
            //Reset language setting
            IceCache.put(context, "language", context.getString(R.string.language_default_guid));
            //Reset App brightness setting
            IceCache.put(context, "brightnessLevel", GlobalSettings.getInstance().defaultBrightnessPercentLevel);

            // Listeners are notified because the language setting was just reset to the default.
            PropertyLanguage.notifyLanguageChanged();
        }
    }

    /**
     * Fetches the message bank for the current guest and language. When guestMessages is enabled
     * and the second request succeeds, the list contents are replaced in place with the guest's
     * own messages. If that second request fails, the bank list stays. Only the first request's
     * outcome feeds mLoadedSuccessfully.
     */
    private void updateMessages(final Context context) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                //Fill in json
                JSONBuilder json = new JSONBuilder();
                json.addField("guestId", GuestUserInfo.getInstance().guestUserId);
                json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

                String url = GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getUserMessageBank";

                //Send message for users messages
                ServiceResponse serviceResponse = Utility.post(url, json.toString());

                //If the request were successful parse the response to an array list
                mSession.mLoadedSuccessfully = mSession.mLoadedSuccessfully && serviceResponse.success();
                if (serviceResponse.success()) {
                    // On failure the previous list is kept, because mMessages is assigned only on
                    // success.
                    mSession.mMessages = Message.parseJsonList(serviceResponse.mResponse);
                    //Replace the message list with the guest's messages if enabled
                    if (GlobalSettings.getInstance().guestMessages) {
                        url = GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getUserMessages";

                        //Send message for the users messages
                        serviceResponse = Utility.post(url, json.toString());

                        //If the request were successful and we had no errors parse the response to an array list
                        if (serviceResponse.success()) {
                            if (mSession == null) {
                                mSession = new Session();
                            }

                            if (mSession.mMessages == null) {
                                mSession.mMessages = new ArrayList<>();
                            }
                            // The replacement list is fully parsed before the existing list is
                            // cleared.
                            List<Message> messageList = new ArrayList<>();
                            messageList.addAll(Message.parseJsonList(serviceResponse.mResponse));

                            mSession.mMessages.clear();
                            mSession.mMessages.addAll(messageList);
                        }
                    }
                }
                // Set even when a request failed, so the update round can still complete and
                // report the failure.
                mSession.mLoadedMessages = true;
                mSession.postDataUpdated(context);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the main menus for the current guest, language and device. A failed request keeps
     * the previous menus but still marks the menus step done.
     */
    private void updateMenus(final Context context) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                JSONBuilder json = new JSONBuilder();
                json.addField("guestId", GuestUserInfo.getInstance().guestUserId);
                json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                json.addField("device", GlobalSettings.getInstance().deviceId);

                String url = GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getUserMainMenus";

                ServiceResponse serviceResponse = Utility.post(url, json.toString());

                //If the request were successful parse the returned menus
                mSession.mLoadedSuccessfully = mSession.mLoadedSuccessfully && serviceResponse.success();
                if (serviceResponse.success()) {
                    mSession.mMenus = CardMenu.parseJsonList(serviceResponse.mResponse);
                }
                mSession.mLoadedMenus = true;
                mSession.postDataUpdated(context);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Counts messages that have no entry under their id in the read cache. Example: 5 messages, 2
     * of whose ids are in the cache, gives 3. It repeats performLogin's guest check, so a
     * different guest's read marks are wiped before counting. The total is also stored in
     * mUnreadMessageCount.
     */
    private int getMessageUnreadCount(Context context) {
        int unread = 0;

        SharedPreferences messageReadCache = context.getSharedPreferences(context.getString(R.string.messages_read_cache), Context.MODE_PRIVATE);
        String currentUser = messageReadCache.getString("currentUser", null);
        if (currentUser == null || !GuestUserInfo.getInstance().guestUserId.equals(currentUser)) {
            IceLogger.d(TAG, "Resetting Message Cache");
            SharedPreferences.Editor editor = messageReadCache.edit();
            editor.clear();
            editor.putString("currentUser", GuestUserInfo.getInstance().guestUserId);
            editor.apply();
        }

        if (mSession.mMessages != null) {
            for (Message message : mSession.mMessages) {
                if (messageReadCache.getString(message.messageId, null) == null) {
                    unread++;
                }
            }
        }

        mUnreadMessageCount = unread;
        return unread;
    }

    /**
     * Notifies only when all four creation flags are set. It is called after each flag is set, so
     * it can run several times before it acts.
     */
    private void postDataLoaded() {
        if (mLoadedHomeInfo && mLoadedHotelInformation && mLoadedLanguages && mLoadedInitialUser) {
            if (mOnSessionCreatedListeners != null) {
                for (OnSessionCreatedListener listener : mOnSessionCreatedListeners) {
                    listener.onSessionCreated(mLoadedSuccessfully);
                }
            }
        }
    }

    /**
     * Each listener gets four callbacks in a fixed order: user, messages with unread count, menus,
     * then session. The unread count is recomputed for every listener.
     */
    private void postDataUpdated(Context context) {
        if (mLoadedUser && mLoadedMessages && mLoadedMenus) {
            if (mOnSessionUpdatedListeners != null) {
                for (OnSessionUpdatedListener listener : mOnSessionUpdatedListeners) {
                    listener.onUserUpdated(mSession.mLoadedSuccessfully);
                    listener.onMessagesUpdated(mSession.mLoadedSuccessfully, mSession.getMessageUnreadCount(context));
                    listener.onMenusUpdated(mSession.mLoadedSuccessfully);
                    listener.onSessionUpdated(mSession.mLoadedSuccessfully);
                }
            }
        }
    }

    /**
     * Static because performLogin may run during create, before any update listener logic depends
     * on the session's flags.
     */
    private static void postGuestUserUnavailable() {
        if (mOnSessionUpdatedListeners != null) {
            for (OnSessionUpdatedListener listener : mOnSessionUpdatedListeners) {
                listener.onGuestUserUnavailable();
            }
        }
    }

    /**
     * Created lazily as a CopyOnWriteArrayList so listeners can add or remove themselves while a
     * notification loop is iterating. Adding the same listener twice has no effect.
     */
    public static void addOnSessionCreatedListener(OnSessionCreatedListener onSessionCreatedListener) {
        if (mOnSessionCreatedListeners == null) {
            mOnSessionCreatedListeners = new CopyOnWriteArrayList<>();
        }
        if (!mOnSessionCreatedListeners.contains(onSessionCreatedListener)) {
            mOnSessionCreatedListeners.add(onSessionCreatedListener);
        }
    }

    public static void addOnSessionUpdatedListener(OnSessionUpdatedListener onSessionUpdatedListener) {
        if (mOnSessionUpdatedListeners == null) {
            mOnSessionUpdatedListeners = new CopyOnWriteArrayList<>();
        }
        if (!mOnSessionUpdatedListeners.contains(onSessionUpdatedListener)) {
            mOnSessionUpdatedListeners.add(onSessionUpdatedListener);
        }
    }

    /**
     * Does nothing if no listener was ever added.
     */
    public static void removeOnSessionCreatedListener(OnSessionCreatedListener onSessionCreatedListener) {
        if (mOnSessionCreatedListeners != null) {
            mOnSessionCreatedListeners.remove(onSessionCreatedListener);
        }
    }

    public static void removeOnSessionUpdatedListener(OnSessionUpdatedListener onSessionUpdatedListener) {
        if (mOnSessionUpdatedListeners != null) {
            mOnSessionUpdatedListeners.remove(onSessionUpdatedListener);
        }
    }
}
