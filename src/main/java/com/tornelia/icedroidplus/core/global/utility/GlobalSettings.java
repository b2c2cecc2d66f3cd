package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.text.format.DateFormat;

import com.tornelia.icedroidplus.core.constants.Keys;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The application wide settings: the remote settings of the property, the kind of device and the
 * runtime state of the app. The values persisted in IceCache are restored by init(Context), so the
 * device type is known at boot, before any settings are fetched.
 */
public class GlobalSettings {
	/** The log tag for this class. */
	public static final String TAG = "GlobalSettings";

	private static GlobalSettings instance;

	// Application context, kept for the getters that read IceCache
	private Context mContext;
	private Locale mLocale;

	// Raw remote settings ("rs"), as they came in the settings document
	public String rsIcsUrl;
	public String rsFeedsUrl;
	public String rsRoomControlsUrl;
	public String rsTabletDeviceName;
	public String rsPhoneDeviceName;
	public String rsGuestSid;
	public String rsWelcomeVideoFrequency;
	public String rsDashboard;
	public String rsAuthentication;
	public String rsSmsField;
	public String rsMessageType;
	public String rsPasscode;
	public String rsWebServiceRetries;
	public String rsCurrencyCode;
	public String rsUpdateInterval;
	public String rsDarkOnTimeout;
	public String rsIdleDimTimeout;
	public String rsCompleteDimTimeout;
	public String rsBrightnessControlEnabled;
	public String rsDefaultBrightnessLevel;
	public String rsRadioEnabled;
	public String rsGuestServiceEnabled;
	public String rsBingMapsKey;
	public String rsVenue = "";
	public String rsPrinterOnApiKey;

	// Settings derived from the remote settings
	public String icsUrl;
	public String feedsUrl;
	public String roomControlsUrl;
	public String roomControlsRoom;
	public boolean roomControlsEnabled;
	public String deviceId;
	public String guestSID;
	/** Hash of the hidden settings password, see EncryptionUtils.getIceHash */
	public String passcode;
	public String currencyCode;
	public String bingMapsKey;
	public boolean isInRoomDevice;
	public boolean useAccessCodeAuthentication;
	public boolean useNameAuthentication;
	public boolean isGlobalUser;
	public boolean useSMSNotification;
	public boolean useSMSProvider;
	public boolean dashboardEnabled;
	public boolean radioEnabled;
	public boolean printerOnEnabled;
	/** In km */
	public double printerOnSearchRadius;
	public boolean guestServicesEnabled;
	public boolean guestMessages;
	public boolean darkOnTimeout;
	public boolean brightnessControlEnabled;
	public boolean playWelcomeVideo;
	public boolean alwaysPlayWelcomeVideo;
	/** In milliseconds */
	public long updateInterval = 300000;
	/** In milliseconds */
	public long idleDimTimeout = 60000;
	/** In milliseconds */
	public long completeDimTimeout = 30000;
	/** 0 to 100 */
	public int defaultBrightnessPercentLevel = 100;
	public int maxWebServiceRetries = 3;

	// Runtime state
	public boolean appLoaded;
	public boolean appAlive;
	public boolean appInForeground;
	public boolean appAtDashboard;

	/**
	 * Created lazily under the class lock, so all threads share one instance.
	 */
	public static synchronized GlobalSettings getInstance() {
		if (instance == null) {
			instance = new GlobalSettings();
		}

		return instance;
	}

	/**
	 * Keeps the context and restores the persisted state: the in-room flag, the guest SID and the
	 * room controls room.
	 *
	 * @param context	Any context of the application.
	 * @return this
	 */
	public GlobalSettings init(Context context) {
		setContext(context);

		// With nothing cached these are false and ""; an empty cached SID leaves guestSID as it
		// was.
		isInRoomDevice = IceCache.get(mContext, Keys.IN_ROOM, false);
		roomControlsRoom = IceCache.get(mContext, Keys.ROOM_CONTROLS_ROOM, "");

		String cachedSID = IceCache.get(mContext, Keys.USER_SID, "");
		if (!Utility.isStringNullOrEmpty(cachedSID)) {
			guestSID = cachedSID;
		}

		return this;
	}

	public void setContext(Context context) {
		// The application context, so the singleton never holds an activity
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Fills the remote settings from the settings document, a flat JSON object. A document that
	 * does not parse leaves the settings as they were.
	 *
	 * @param json	The remote settings document.
	 */
	public void parsePropertyJson(String json) {
		JSONObject settings;
		try {
			// Bad JSON returns here before any field changes, so a document never half updates the
			// settings.
			settings = new JSONObject(json);
		} catch (JSONException | NullPointerException e) {
			IceLogger.e(TAG, "Unable to parse the remote settings", e);
			return;
		}

		// optString gives "" for a missing key, so after a parse the rs fields are never null and
		// the string checks below need no null test.
		rsIcsUrl = settings.optString("icsUrl");
		rsFeedsUrl = settings.optString("feedsUrl");
		rsRoomControlsUrl = settings.optString("roomControlsUrl");
		rsTabletDeviceName = settings.optString("tabletDeviceName");
		rsPhoneDeviceName = settings.optString("phoneDeviceName");
		rsGuestSid = settings.optString("guestSid");
		rsWelcomeVideoFrequency = settings.optString("welcomeVideoFrequency");
		rsDashboard = settings.optString("dashboard");
		rsAuthentication = settings.optString("authentication");
		rsSmsField = settings.optString("smsField");
		rsMessageType = settings.optString("messageType");
		rsPasscode = settings.optString("passcode");
		rsWebServiceRetries = settings.optString("webServiceRetries");
		rsCurrencyCode = settings.optString("currencyCode");
		rsUpdateInterval = settings.optString("updateInterval");
		rsDarkOnTimeout = settings.optString("darkOnTimeout");
		rsIdleDimTimeout = settings.optString("idleDimTimeout");
		rsCompleteDimTimeout = settings.optString("completeDimTimeout");
		rsBrightnessControlEnabled = settings.optString("brightnessControlEnabled");
		rsDefaultBrightnessLevel = settings.optString("defaultBrightnessLevel");
		rsRadioEnabled = settings.optString("radioEnabled");
		rsGuestServiceEnabled = settings.optString("guestServiceEnabled");
		rsBingMapsKey = settings.optString("bingMapsKey");
		rsVenue = settings.optString("venue");
		rsPrinterOnApiKey = settings.optString("printerOnApiKey");

		icsUrl = rsIcsUrl;
		feedsUrl = rsFeedsUrl;
		roomControlsUrl = rsRoomControlsUrl;
		passcode = rsPasscode;
		currencyCode = rsCurrencyCode;
		bingMapsKey = rsBingMapsKey;

		roomControlsEnabled = settings.optBoolean("roomControlsEnabled", false);
		printerOnEnabled = settings.optBoolean("printerOnEnabled", false);
		printerOnSearchRadius = settings.optDouble("printerOnSearchRadius", 0);

		// The in-room flag is kept in the cache, so it is known at the next boot
		isInRoomDevice = settings.optBoolean("inRoom", false);
		// Before init or setContext there is no context, and the flag is not persisted.
		if (mContext != null) {
			IceCache.put(mContext, Keys.IN_ROOM, isInRoomDevice);
		}

		// The tablet check cached by the last Utility.isTabletDevice(activity) call
		deviceId = Utility.isTabletDevice(null) ? rsTabletDeviceName : rsPhoneDeviceName;

		// A guest SID saved on the device wins over the one of the remote settings
		String cachedSID = mContext != null ? IceCache.get(mContext, Keys.USER_SID, "") : null;
		guestSID = Utility.isStringNullOrEmpty(cachedSID) ? rsGuestSid : cachedSID;

		// never, once or always
		playWelcomeVideo = !rsWelcomeVideoFrequency.isEmpty() && !rsWelcomeVideoFrequency.equalsIgnoreCase("never");
		alwaysPlayWelcomeVideo = rsWelcomeVideoFrequency.equalsIgnoreCase("always");

		// none, accessCode, name or nameAndAccessCode; any authentication makes a shared (global) user
		useAccessCodeAuthentication = rsAuthentication.equalsIgnoreCase("accessCode") || rsAuthentication.equalsIgnoreCase("nameAndAccessCode");
		useNameAuthentication = rsAuthentication.equalsIgnoreCase("name") || rsAuthentication.equalsIgnoreCase("nameAndAccessCode");
		isGlobalUser = !rsAuthentication.isEmpty() && !rsAuthentication.equalsIgnoreCase("none");

		// none, sms or smsWithProvider
		useSMSProvider = rsSmsField.equalsIgnoreCase("smsWithProvider");
		// smsWithProvider implies notification, so useSMSProvider is never true on its own.
		useSMSNotification = useSMSProvider || rsSmsField.equalsIgnoreCase("sms");

		// bank or guest
		guestMessages = rsMessageType.equalsIgnoreCase("guest");

		// Only "true", in any case, gives true; "", "1" or "yes" give false.
		dashboardEnabled = Boolean.parseBoolean(rsDashboard);
		darkOnTimeout = Boolean.parseBoolean(rsDarkOnTimeout);
		brightnessControlEnabled = Boolean.parseBoolean(rsBrightnessControlEnabled);
		radioEnabled = Boolean.parseBoolean(rsRadioEnabled);
		guestServicesEnabled = Boolean.parseBoolean(rsGuestServiceEnabled);

		// A missing or non-numeric value keeps the default: "" gives 3, and " 5 " gives 5.
		maxWebServiceRetries = (int) parseLong(rsWebServiceRetries, 3);
		// Milliseconds, so "120000" is two minutes.
		updateInterval = parseLong(rsUpdateInterval, 300000);
		idleDimTimeout = parseLong(rsIdleDimTimeout, 60000);
		completeDimTimeout = parseLong(rsCompleteDimTimeout, 30000);
		defaultBrightnessPercentLevel = (int) parseLong(rsDefaultBrightnessLevel, 100);
	}

	/**
	 * Trims first; "", "1.5" and numbers past the long range fall back to def. The value must not
	 * be null.
	 */
	private static long parseLong(String value, long def) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @return The locale set from the selected language, or the default locale.
	 */
	public Locale getLocale() {
		return mLocale != null ? mLocale : Locale.getDefault();
	}

	/**
	 * @param languageCode	The code of a property language, such as "en-US" or "fr".
	 */
	public void setLocale(String languageCode) {
		if (!Utility.isStringNullOrEmpty(languageCode)) {
			// "en_US" becomes "en-US", since forLanguageTag takes BCP 47 tags, which use hyphens;
			// null or "" keeps the previous locale.
			mLocale = Locale.forLanguageTag(languageCode.replace('_', '-'));
		}
	}

	/**
	 * @return The user's choice, or the system's 24 hour setting when there is none.
	 */
	public boolean is24Hour() {
		// Needs the context from init or setContext; the system setting is read on every call,
		// even when a choice is saved.
		return IceCache.get(mContext, Keys.TIME_IS_24_HOUR, DateFormat.is24HourFormat(mContext));
	}

	public boolean isCelsius() {
		// Celsius when nothing is saved.
		return isCelsius(true);
	}

	/**
	 * @param defaultValue	Used when no weather unit is saved.
	 */
	public boolean isCelsius(boolean defaultValue) {
		return IceCache.get(mContext, Keys.WEATHER_UNIT_IS_CELSIUS, defaultValue);
	}

	/**
	 * @return Whether the descriptions show their keys instead of their text.
	 */
	public boolean debugICEDescriptions() {
		return IceCache.get(mContext, Keys.DEBUG_ICE_DESCRIPTIONS, false);
	}
}
