/*
 * These tests check that GlobalSettings fills its public fields from a remote JSON settings
 * document and restores saved state from IceCache. Each test gets the shared instance with
 * getInstance, calls init with a context, then calls parsePropertyJson and reads the fields
 * directly. Some tests write fields and IceCache entries by hand to act out a later boot. The
 * Robolectric screen qualifiers decide whether a test runs as a tablet or a phone, so they decide
 * which device name ends up in deviceId.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The remote-settings document as IceApplication feeds it to GlobalSettings (init with the
 * activity, then parsePropertyJson), and init restoring the state persisted in IceCache. A plain
 * Application, so that IceApplication's start-up does not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalSettingsTest {

    /**
     * Most values here are JSON strings, even numbers and booleans, but the last four keys use
     * real JSON booleans and a number. The tests expect both forms to reach typed fields: "120000"
     * becomes updateInterval 120000L, and 10 becomes printerOnSearchRadius 10.0.
     */
    private static final String SETTINGS = "{"
            + "\"icsUrl\": \"https://127.0.0.1:8443/ics/\","
            + "\"feedsUrl\": \"https://127.0.0.1:8443/feeds/\","
            + "\"roomControlsUrl\": \"https://127.0.0.1:8443/roomcontrols\","
            + "\"tabletDeviceName\": \"ICE-TABLET\","
            + "\"phoneDeviceName\": \"ICE-PHONE\","
            + "\"guestSid\": \"SID-1001\","
            + "\"welcomeVideoFrequency\": \"once\","
            + "\"dashboard\": \"true\","
            + "\"authentication\": \"nameAndAccessCode\","
            + "\"smsField\": \"sms\","
            + "\"messageType\": \"guest\","
            + "\"passcode\": \"0123abcd\","
            + "\"webServiceRetries\": \"4\","
            + "\"currencyCode\": \"EUR\","
            + "\"updateInterval\": \"120000\","
            + "\"darkOnTimeout\": \"false\","
            + "\"idleDimTimeout\": \"45000\","
            + "\"completeDimTimeout\": \"15000\","
            + "\"brightnessControlEnabled\": \"true\","
            + "\"defaultBrightnessLevel\": \"80\","
            + "\"radioEnabled\": \"true\","
            + "\"guestServiceEnabled\": \"true\","
            + "\"bingMapsKey\": \"bing-key\","
            + "\"venue\": \"public\","
            + "\"printerOnApiKey\": \"printeron-key\","
            + "\"roomControlsEnabled\": true,"
            + "\"printerOnEnabled\": true,"
            + "\"printerOnSearchRadius\": 10,"
            + "\"inRoom\": true"
            + "}";

    /**
     * This document leaves out feedsUrl, venue, dashboard, webServiceRetries, updateInterval and
     * others, so the phone test sees their defaults. Its values also take the other branches: no
     * authentication, SMS through a provider, bank messages, and the welcome video on every start.
     */
    private static final String MINIMAL_GUEST_SETTINGS = "{"
            + "\"icsUrl\": \"https://127.0.0.1:8443/ics/\","
            + "\"tabletDeviceName\": \"ICE-TABLET\","
            + "\"phoneDeviceName\": \"ICE-PHONE\","
            + "\"guestSid\": \"SID-2002\","
            + "\"authentication\": \"none\","
            + "\"smsField\": \"smsWithProvider\","
            + "\"messageType\": \"bank\","
            + "\"welcomeVideoFrequency\": \"always\","
            + "\"inRoom\": false"
            + "}";

    /** Starts an activity and runs the tablet check on it, as IceApplication.onCreate does. */
    private Activity startAsIceApplicationDoes() {
        // setup takes the activity through create, start and resume before the tablet check runs
        // on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The result is discarded; the call is made only so that it runs before init, in the same
        // order as application start-up.
        Utility.isTabletDevice(activity);
        return activity;
    }

    @Test
    @Config(qualifiers = "xlarge-land-mdpi")
    public void tabletInRoomSettingsFillTheFields() {
        Activity activity = startAsIceApplicationDoes();
        GlobalSettings settings = GlobalSettings.getInstance().init(activity);
        settings.parsePropertyJson(SETTINGS);

        assertEquals("https://127.0.0.1:8443/ics/", settings.icsUrl);
        // rsIcsUrl holds the value as the document gave it, and here it matches icsUrl.
        assertEquals("https://127.0.0.1:8443/ics/", settings.rsIcsUrl);
        assertEquals("https://127.0.0.1:8443/feeds/", settings.feedsUrl);
        assertEquals("https://127.0.0.1:8443/roomcontrols", settings.roomControlsUrl);
        // The xlarge qualifier makes the device count as a tablet, so deviceId takes
        // tabletDeviceName rather than phoneDeviceName.
        assertEquals("ICE-TABLET", settings.deviceId);
        assertEquals("SID-1001", settings.guestSID);
        assertEquals("0123abcd", settings.passcode);
        assertEquals("EUR", settings.currencyCode);
        assertEquals("bing-key", settings.bingMapsKey);
        assertEquals("public", settings.rsVenue);
        assertEquals("printeron-key", settings.rsPrinterOnApiKey);

        assertTrue(settings.isInRoomDevice);
        assertTrue(settings.roomControlsEnabled);
        assertTrue(settings.printerOnEnabled);
        assertEquals(10.0, settings.printerOnSearchRadius, 0.0);

        // nameAndAccessCode: a shared device asking for both per order
        assertTrue(settings.useAccessCodeAuthentication);
        assertTrue(settings.useNameAuthentication);
        // isGlobalUser comes from the nameAndAccessCode mode; with authentication "none" the phone
        // test expects it false.
        assertTrue(settings.isGlobalUser);

        // smsField "sms" turns on notification without a provider, while "smsWithProvider" turns
        // both flags on.
        assertTrue(settings.useSMSNotification);
        assertFalse(settings.useSMSProvider);
        // messageType "guest" sets guestMessages, while "bank" leaves it false.
        assertTrue(settings.guestMessages);
        // welcomeVideoFrequency "once" plays the video but not always; "always" sets both flags.
        assertTrue(settings.playWelcomeVideo);
        assertFalse(settings.alwaysPlayWelcomeVideo);
        assertTrue(settings.dashboardEnabled);
        assertFalse(settings.darkOnTimeout);
        assertTrue(settings.brightnessControlEnabled);
        assertTrue(settings.radioEnabled);
        assertTrue(settings.guestServicesEnabled);

        // The string values are expected to come back as ints and longs, for example "4" as 4.
        assertEquals(4, settings.maxWebServiceRetries);
        assertEquals(120000L, settings.updateInterval);
        assertEquals(45000L, settings.idleDimTimeout);
        assertEquals(15000L, settings.completeDimTimeout);
        assertEquals(80, settings.defaultBrightnessPercentLevel);
    }

    @Test
    @Config(qualifiers = "normal-port-mdpi")
    public void phoneGuestSettingsPickThePhoneNameAndNoAuthentication() {
        Activity activity = startAsIceApplicationDoes();
        GlobalSettings settings = GlobalSettings.getInstance().init(activity);
        settings.parsePropertyJson(MINIMAL_GUEST_SETTINGS);

        // The normal-port qualifier is not a tablet, so phoneDeviceName is used.
        assertEquals("ICE-PHONE", settings.deviceId);
        assertFalse(settings.isInRoomDevice);
        assertFalse(settings.useAccessCodeAuthentication);
        assertFalse(settings.useNameAuthentication);
        assertFalse(settings.isGlobalUser);
        assertTrue(settings.useSMSNotification);
        assertTrue(settings.useSMSProvider);
        assertFalse(settings.guestMessages);
        assertTrue(settings.playWelcomeVideo);
        assertTrue(settings.alwaysPlayWelcomeVideo);
        // missing keys: empty raw values and the defaults
        assertEquals("", settings.rsVenue);
        assertFalse(settings.dashboardEnabled);
        // When the keys are missing, the defaults are 3 retries and an update interval of 300000
        // ms.
        assertEquals(3, settings.maxWebServiceRetries);
        assertEquals(300000L, settings.updateInterval);
    }

    @Test
    public void aGuestSidSavedOnTheDeviceWinsOverTheRemoteOne() {
        // This context is the plain Application from Config, and no tablet check runs before init.
        Context context = RuntimeEnvironment.getApplication();
        // The SID is saved before init so that init loads it. After parsing, rsGuestSid holds the
        // remote value and guestSID keeps the local one.
        IceCache.put(context, "userSID", "SID-LOCAL");

        GlobalSettings settings = GlobalSettings.getInstance().init(context);
        settings.parsePropertyJson(SETTINGS);

        assertEquals("SID-1001", settings.rsGuestSid);
        assertEquals("SID-LOCAL", settings.guestSID);
    }

    @Test
    public void initRestoresThePersistedStateBeforeAnySettingsAreFetched() {
        Context context = RuntimeEnvironment.getApplication();

        // A first run: the settings say in-room, and the hidden settings screen saved these
        GlobalSettings.getInstance().init(context).parsePropertyJson(SETTINGS);
        // The test saves only these two keys itself, so the in-room flag restored below must have
        // been saved during the earlier init and parse.
        IceCache.put(context, "userSID", "SID-SAVED");
        IceCache.put(context, "roomControlsRoom", "204");

        // Next boot: the in-memory state is gone
        GlobalSettings settings = GlobalSettings.getInstance();
        // getInstance returns the same object each time, so clearing these fields acts like a
        // fresh process that has lost its memory.
        settings.isInRoomDevice = false;
        settings.guestSID = null;
        settings.roomControlsRoom = null;

        assertTrue(settings.init(context).isInRoomDevice);
        assertEquals("SID-SAVED", settings.guestSID);
        assertEquals("204", settings.roomControlsRoom);

        // An in-room flag turned off by the settings is restored as off
        settings.parsePropertyJson(MINIMAL_GUEST_SETTINGS);
        // The flag is set to true just before init, so a false result proves init read it back
        // from storage and did not just keep what parse left.
        settings.isInRoomDevice = true;
        assertFalse(settings.init(context).isInRoomDevice);
    }

    @Test
    public void aDocumentThatDoesNotParseLeavesTheSettingsAsTheyWere() {
        Context context = RuntimeEnvironment.getApplication();
        GlobalSettings settings = GlobalSettings.getInstance().init(context);
        settings.parsePropertyJson(SETTINGS);

        // A body that is not JSON, such as an HTML error page, must leave earlier values
        // untouched, as this check on icsUrl shows.
        settings.parsePropertyJson("<html>Not Found</html>");

        assertEquals("https://127.0.0.1:8443/ics/", settings.icsUrl);
    }
}
