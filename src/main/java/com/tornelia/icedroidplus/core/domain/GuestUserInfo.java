/*
 * Holds one shared guest session built from a service JSON response, and tracks when premium
 * access ends for registered list adapters. parseJson copies the response into the fields, or
 * wipes them through clearUser if anything fails. When the parsed premium expiry is still in the
 * future, adapters are told premium is on. A Timer task is also scheduled to tell them it is off.
 * Adapters sit in two weak-reference lists filled by the registerAdapter overloads, and the timer
 * task reads those lists when it fires.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.adapters.BaseIceAdapter;
import com.tornelia.icedroidplus.core.adapters.BaseIceRecyclerAdapter;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestUserInfo{
	public static final String TAG = "GuestUserInfo";
	private static GuestUserInfo instance;  

	public DateTime checkInDate;
	public DateTime checkOutDate;
	public String phoneCarrier;
	public String guestUserId;
	public String loginId;
	public String guestName;
	public String telephone;
	public String roomNo;
	public String email;
	public String lastLoginDate;
	public String status;
	public String description;
	public String rateCode;
	public String welcomeMessage;
	public int messageNumber;
	public String errorMessage;
	public String type;
	public boolean paymentBlocked;
	public String homeVideo;	// optional field
	public String homeVideoId;	// optional field
	public DateTime premiumExpiration;
    /**
     * Weak references let a registered adapter be garbage-collected; its cleared entry stays in
     * the list, skipped on notify, until the 30-entry cap evicts it.
     */
    private List<WeakReference<BaseIceRecyclerAdapter>> recycleAdapters;
    private List<WeakReference<BaseIceAdapter>> defaultAdapters;
    private Timer expirationTimer;

	public String mAuthLastName;
	public DateTime mAuthArrivalDate;
	public String mAuthFullName;
	public String mAuthRoomNumber;

	public static final String GUEST_USER_ID = "GuestUserId";
	public static final String CHECKIN_DATE = "CheckinDate";
	public static final String CHECKOUT_DATE = "CheckoutDate";
	public static final String LOGIN_ID = "LoginId";
	public static final String GUEST_NAME = "GuestName";
	public static final String TELEPHONE = "Telephone";
	public static final String ROOM_NUM = "RoomNo";
	public static final String EMAIL = "Email";
	public static final String LAST_LOGIN_DATE = "LastLoginDate";
	public static final String STATUS = "Status";
	public static final String DESCRIPTION = "Description";
	public static final String RATE_CODE = "RateCode";
	public static final String WELCOME_MESSAGE = "WelcomeMessage";
	public static final String MESSASE_NUM = "MessageNumber";
	public static final String ERROR_MESSAGE = "ErrorMessage";
	public static final String PAYMENT_BLOCKED = "PremiumBlocked";
	public static final String PREMIUM_EXPIRATION = "PremiumExpireTime";
	public static final String TYPE = "__type";
	public static final String PHONE_CARRIER = "PhoneCarrier";
	public static final String HOME_VIDEO = "HomeVideo";
	public static final String HOME_VIDEO_ID = "HomeVideoId";


	public static GuestUserInfo getInstance(){
		if(instance == null){
			instance = new GuestUserInfo();
		}

		return instance;
	}

	/**
	 * Catches any exception, including JSONException for a missing MessageNumber or PremiumBlocked
	 * and the unchecked error Joda throws for a date that does not fit the pattern; fields already
	 * assigned are then reset by clearUser.
	 */
	public void parseJson(String in){
		try{
			updateObjectFromJson(in);// parse it, if fail, clear all object
		}catch(Exception jEx){
			clearUser();
			jEx.printStackTrace();
		}
	}

	public void updateObjectFromJson(String jsonString) throws JSONException{
		JSONObject json = new JSONObject(jsonString);

		// Dates must be month/day/four-digit year with a 12-hour time, seconds and an AM/PM
		// marker; one-digit months, days and hours are accepted.
		DateTimeFormatter dtFormat = IceCalendarManager.getDateTimeFormatICS("M/d/yyyy h:mm:ss a");

		// An absent or empty check-in or check-out value keeps the previously parsed date instead
		// of clearing it.
		if(!Utility.isStringNullOrEmpty(json.optString(CHECKIN_DATE))){
			checkInDate = dtFormat.parseDateTime(json.optString(CHECKIN_DATE));
		}
		if(!Utility.isStringNullOrEmpty(json.optString(CHECKOUT_DATE))){
			checkOutDate = dtFormat.parseDateTime(json.optString(CHECKOUT_DATE));
		}

		guestUserId = json.optString(GUEST_USER_ID);
		loginId = json.optString(LOGIN_ID);
		guestName = json.optString(GUEST_NAME);
		telephone = json.optString(TELEPHONE);
		phoneCarrier = json.optString(PHONE_CARRIER);
		roomNo = json.optString(ROOM_NUM);
		email = json.optString(EMAIL);
		lastLoginDate = json.optString(LAST_LOGIN_DATE);
		status = json.optString(STATUS);

		description = json.optString(DESCRIPTION);
		homeVideo = json.has(HOME_VIDEO) ? json.optString(HOME_VIDEO) : "";
		homeVideoId = json.has(HOME_VIDEO_ID) ? json.optString(HOME_VIDEO_ID) : "";

		rateCode = json.optString(RATE_CODE);
		welcomeMessage = json.optString(WELCOME_MESSAGE);
		// Unlike the optString reads, which give an empty string for a missing key, getInt and
		// getBoolean throw, so these two keys are required for the parse to finish.
		messageNumber = json.getInt(MESSASE_NUM);
		errorMessage = json.optString(ERROR_MESSAGE);
		paymentBlocked = json.getBoolean(PAYMENT_BLOCKED);
        premiumExpiration = Utility.parseDateTime(json.optString(PREMIUM_EXPIRATION));
        IceLogger.d(TAG, "expires: " + IceCalendarManager.printDateTime(premiumExpiration));
        // When the expiry is not in the future, no timer is created or cancelled and no adapter is
        // notified.
        if(isPremiumAllowed()){
            if(expirationTimer == null){
                expirationTimer = new Timer();
            } else {
                expirationTimer.cancel();
                expirationTimer = new Timer();
            }
            // Runs on the Timer's own background thread and reads the adapter lists as they are
            // when it fires, so adapters registered after parsing also get the false notice.
            expirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(recycleAdapters != null){
                        for(WeakReference<BaseIceRecyclerAdapter> ref : recycleAdapters){
                            BaseIceRecyclerAdapter adapter = ref.get();
                            if(adapter != null){
                                adapter.notifyPremiumChanged(false);
                            }
                        }
                    }

                    if(defaultAdapters != null){
                        for(WeakReference<BaseIceAdapter> ref : defaultAdapters){
                            BaseIceAdapter adapter = ref.get();
                            if(adapter != null){
                                adapter.notifyPremiumChanged(false);
                            }
                        }
                    }
                }
            }, premiumExpiration.plusMillis(1000).toDate());

            if(recycleAdapters != null){
                for(WeakReference<BaseIceRecyclerAdapter> ref : recycleAdapters){
                    BaseIceRecyclerAdapter adapter = ref.get();
                    if(adapter != null){
                        adapter.notifyPremiumChanged(true);
                    }
                }
            }

            if(defaultAdapters != null){
                for(WeakReference<BaseIceAdapter> ref : defaultAdapters){
                    BaseIceAdapter adapter = ref.get();
                    if(adapter != null){
                        adapter.notifyPremiumChanged(true);
                    }
                }
            }
        }
	}

	/**
	 * False when no expiry is set, as after clearUser; otherwise true only while the DateTime from
	 * IceCalendarManager.getInstance is strictly before the expiry.
	 */
	public boolean isPremiumAllowed(){
		boolean isAllowed = false;
		if(premiumExpiration != null){
			DateTime now = IceCalendarManager.getInstance();
			isAllowed = now.isBefore(premiumExpiration);
		}
		return isAllowed;
	}

    /**
     * Holds at most 30 entries: with 30 stored, index 0 is removed before the new one is added, so
     * the size stays 30. The same adapter registered twice is notified twice. The other overload
     * keeps its own list the same way.
     */
    public void registerAdapter(BaseIceRecyclerAdapter adapter){
        if(recycleAdapters == null){
            recycleAdapters = new ArrayList<>();
        }

        if(recycleAdapters.size() >= 30){
            recycleAdapters.remove(0);
        }

        recycleAdapters.add(new WeakReference<>(adapter));
    }

    public void registerAdapter(BaseIceAdapter adapter){
        if(defaultAdapters == null){
            defaultAdapters = new ArrayList<>();
        }

        if(defaultAdapters.size() >= 30){
            defaultAdapters.remove(0);
        }

        defaultAdapters.add(new WeakReference<>(adapter));
    }

	/**
	 * Leaves checkInDate, checkOutDate, the mAuth fields, the adapter lists and any scheduled
	 * timer as they are.
	 */
	public void clearUser(){
		type = null;
		guestUserId = null;
		loginId = null;
		guestName = null;
		telephone = null;
		phoneCarrier = null;
		roomNo = null;
		email = null;
		lastLoginDate = null;
		status = null;
		description = null;
		homeVideo = null;
		homeVideoId = null;
		rateCode = null;
		welcomeMessage = null;
		messageNumber = 0;
		errorMessage = null;
		paymentBlocked = false;
		premiumExpiration = null;
	}

	public void clearCachedData(){
		mAuthLastName = null;
		mAuthRoomNumber = null;
		mAuthFullName = null;
		mAuthArrivalDate = null;
	}
}
