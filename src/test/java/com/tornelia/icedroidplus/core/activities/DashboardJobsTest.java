/*
 * Drives the in-room dashboard under Robolectric: each test starts the app from an in-room
 * settings file through AppRun, follows it to the dashboard, clicks widgets, idles the main looper
 * and then checks view text and visibility, IceCache values and the shadowed system services.
 * Sound checks use the MediaPlayers recorded as they are created. Alarm checks find the
 * PendingIntent registered with the shadow AlarmManager, fire it and build the activity it starts
 * by hand. Helpers at the end read text, build battery intents, scroll picker lists to a value and
 * gather the text of the latest dialog.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.AppRun.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.drawn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The in-room dashboard (clock, alarm, weather, radio) on an in-room tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class DashboardJobsTest {

	/**
	 * Language id expected in the "language" cache entry after the guest picks the second row of
	 * the language list.
	 */
	private static final String SPANISH = "7a9c1e3f-5b7d-4f1a-8c2e-4a6c8e0b2d4f";

	/**
	 * Every MediaPlayer created during the current test, in creation order. It is filled by the
	 * create listener installed in players() and read by last(), and it starts empty for each test
	 * because JUnit makes a new instance per test.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void players() {
		// Robolectric's MediaPlayer plays any source it is given and tells which one it was
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Keeps each new player so a test can take the newest one right after a click that starts
		// sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void dashboardShowsGuestClockAndBatteryAndOpensTheMainMenu() throws Exception {
		// The activity that start returns is not checked; the dashboard is the one reached by
		// following it, and the class assertion confirms that the in-room settings lead there.
		Activity dashboard = AppRun.start("settings/inroom.json");
		dashboard = AppRun.follow(dashboard, 1);
		assertEquals(DashboardIceActivity.class, dashboard.getClass());
		// A final copy is needed because the lambdas below capture it, and dashboard itself is
		// reassigned.
		final Activity d = dashboard;
		// The room number is filled in asynchronously, so the test waits for it before reading the
		// guest greeting.
		waitFor(() -> "1204".equals(text(d, R.id.dashboard_roomnumber)));
		assertEquals("Good day Mara Lindqvist", text(d, R.id.dashboardlayout_guestname));

		// 12-hour clock and date, then 24 hours from the settings panel
		assertTrue(text(d, R.id.timealarmlayout_timedisplay), text(d, R.id.timealarmlayout_timedisplay).matches("\\d{1,2}:\\d{2}(AM|PM)"));
		// The date pattern needs a three-letter day and month, a two-digit day of month and a
		// four-digit year.
		assertTrue(text(d, R.id.timealarmlayout_datedisplay).matches("\\w{3}, \\w{3} \\d{2} \\d{4}"));
		assertEquals("Messages Settings", text(d, R.id.dashboardlayout_messagesbutton) + " " + text(d, R.id.dashboardlayout_settingsbutton));
		d.findViewById(R.id.dashboardlayout_settingsbutton).performClick();
		AppRun.idle();
		assertTrue(drawn(d.getWindow().getDecorView(), R.id.dashboard_settingsclose));
		// The 24-hour toggle reformats the clock within the click and stores the choice under
		// "time24Hour", so the time no longer ends in AM or PM.
		d.findViewById(R.id.settingsfragment_time24).performClick();
		assertTrue(text(d, R.id.timealarmlayout_timedisplay).matches("\\d{1,2}:\\d{2}"));
		assertEquals(Boolean.TRUE, IceCache.get(d, "time24Hour", false));

		// battery: a quarter left and charging, then full and unplugged
		Application app = RuntimeEnvironment.getApplication();
		// A sticky broadcast still reaches a receiver registered after it was sent. With a scale
		// of 100, a level of 25 is a quarter charge, and the charging status shows the indicator.
		app.sendStickyBroadcast(battery(25, BatteryManager.BATTERY_STATUS_CHARGING));
		AppRun.idle();
		assertEquals(View.VISIBLE, d.findViewById(R.id.dashboard_batterychargeindicator).getVisibility());
		assertTrue(drawn(d.getWindow().getDecorView(), R.id.dashboard_batterychargeindicator));
		app.sendStickyBroadcast(battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING));
		AppRun.idle();
		// Unplugged, the indicator is hidden as INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.dashboard_batterychargeindicator).getVisibility());

		d.findViewById(R.id.dashboardlayout_mainmenubutton).performClick();
		Activity main = AppRun.follow(d, 1);
		assertEquals(MainIceActivity.class, main.getClass());
	}

	@Test
	public void vacantRoomShowsItsNumberAndGreysTheMainMenu() throws Exception {
		// The guestSid parameter changes the guest the settings refer to; for this one the
		// dashboard shows room 1610 with no guest name.
		final Activity d = AppRun.follow(AppRun.start("settings/inroom.json?guestSid=1003"), 1);
		waitFor(() -> "1610".equals(text(d, R.id.dashboard_roomnumber)));
		assertEquals(View.INVISIBLE, d.findViewById(R.id.dashboardlayout_guestname).getVisibility());
		View mainMenu = d.findViewById(R.id.dashboardlayout_mainmenubutton);
		assertFalse(mainMenu.isEnabled());
		// The disabled main-menu button is drawn at half opacity, with a tolerance of 0.01.
		assertEquals(0.5f, mainMenu.getAlpha(), 0.01f);
		assertFalse(d.findViewById(R.id.dashboardlayout_messagesbutton).isEnabled());
	}

	@Test
	public void idleTimeoutsDimAndDarkenUntilTouched() throws Exception {
		// darkOnTimeout is set so that the complete timeout is expected to lower the window
		// brightness as well as show the overlay.
		final Activity d = AppRun.follow(AppRun.start("settings/inroom.json?darkOnTimeout=true"), 1);
		assertEquals(DashboardIceActivity.class, d.getClass());

		// the system delivers the complete-timeout alarm the app registered
		Intent timeout = fire(alarmTo(DashboardIceActivity.class, 2));
		// The fired intent is handed to the running dashboard through onNewIntent instead of
		// starting a new one. timeoutFlag 2 picks this alarm out of the dashboard's registered
		// alarms.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(d, timeout);
		// One second of looper time lets the fade finish before the alpha is read.
		animate();
		assertEquals(0.9f, d.findViewById(R.id.dashboard_dimoverlay).getAlpha(), 0.01f);
		assertEquals(0.01f, d.getWindow().getAttributes().screenBrightness, 0.001f);

		// Any interaction fades the overlay back to fully transparent.
		d.onUserInteraction();
		animate();
		assertEquals(0f, d.findViewById(R.id.dashboard_dimoverlay).getAlpha(), 0.01f);
	}

	@Test
	public void languageSwitchRelaunchesTheDashboardInTheNewLanguage() throws Exception {
		final Activity d = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		assertEquals("Guest Services", text(d, R.id.dashboardlayout_mainmenulabel));
		// the guest picks the language once the screen has settled: no English refresh still under way
		AppRun.settle();
		d.findViewById(R.id.dashboardlayout_language).performClick();
		AppRun.idle();
		ListView languages = (ListView) d.findViewById(R.id.languagesfragmentlayout_languageslist);
		// Two languages are offered, and position 1 is the second one.
		assertEquals(2, languages.getAdapter().getCount());
		languages.performItemClick(null, 1, 1); // Español
		assertEquals(SPANISH, IceCache.get(d, "language", ""));
		// Picking a language stores it at once and finishes the dashboard, which is then
		// relaunched and shows the Spanish label.
		assertTrue(d.isFinishing());

		Activity relaunched = AppRun.follow(d, 2);
		assertEquals(DashboardIceActivity.class, relaunched.getClass());
		assertEquals("Servicios", text(relaunched, R.id.dashboardlayout_mainmenulabel));
		// Puts a different language id back in the cache so the Spanish choice is not left stored.
		IceCache.put(relaunched, "language", "6f1c2a3e-5b4d-4e8f-9a10-2b3c4d5e6f70");
	}

	@Test
	public void wakeUpAlarmRingsSnoozesAndStops() throws Exception {
		final Activity d = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		// Slot 2 starts with no alarm.
		assertEquals("Alarm unset", text(d, R.id.timealarmlayout_alarm2valuetextview));

		// slot 2: 9:45 PM with the ocean waves, heard first as a preview
		d.findViewById(R.id.timealarmlayout_alarmicon2).performClick();
		AppRun.idle();
		// The picker dialog is found by its fragment tag, and its wheels are set through pick(),
		// which needs the dialog's decor view.
		DialogFragment dialog = (DialogFragment) d.getFragmentManager().findFragmentByTag("AlarmSettingDialogFragment");
		View window = dialog.getDialog().getWindow().getDecorView();
		pick(window, R.id.alarmpickerlayout_hourlist, "9");
		pick(window, R.id.alarmpickerlayout_minutelist, "45");
		pick(window, R.id.alarmpickerlayout_meridiemlist, "PM");
		ListView sounds = (ListView) window.findViewById(R.id.alarmsettings_soundchoicelistview);
		// There are ten sounds, and position 6 is the one checked against the ocean-waves
		// resource.
		assertEquals(10, sounds.getAdapter().getCount());
		sounds.performItemClick(null, 6, 6);
		assertEquals(6, sounds.getCheckedItemPosition());
		// Choosing a sound creates the preview player, so the newest recorded player is the
		// preview. Idling then lets it start.
		MediaPlayer preview = last();
		AppRun.idle();
		assertEquals(sound(R.raw.ocean_waves), shadowOf(preview).getDataSource());
		assertTrue(preview.isPlaying());
		window.findViewById(R.id.alarmsettings_savebutton).performClick();
		AppRun.idle();
		assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
		// Saving closes the dialog and releases the preview, which leaves its shadow in the END
		// state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());

		// 9 PM on the 12-hour wheels is stored as hour 21, minute 45, at a time still ahead of
		// now.
		long time = IceCache.get(d, "AlarmMSTime2", 0L);
		assertEquals(21, IceCalendarManager.getInstance().withMillis(time).getHourOfDay());
		assertEquals(45, IceCalendarManager.getInstance().withMillis(time).getMinuteOfHour());
		assertTrue(time > System.currentTimeMillis());
		assertEquals(R.raw.ocean_waves, (int) IceCache.get(d, "AlarmSound2", 0));
		assertEquals("9:45 PM", text(d, R.id.timealarmlayout_alarm2valuetextview));
		assertTrue(d.findViewById(R.id.timealarmlayout_alarmicon2).isActivated());
		// -1 matches any timeoutFlag. The registered alarm must trigger at exactly the cached time
		// and use RTC_WAKEUP.
		ShadowAlarmManager.ScheduledAlarm scheduled = alarmTo(AlarmOnIceActivity.class, -1);
		assertEquals(time, scheduled.getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());

		// it rings: the sound loops on the alarm stream; snooze moves it 9 minutes on
		Activity ringing = Robolectric.buildActivity(AlarmOnIceActivity.class, fire(scheduled)).setup().get();
		MediaPlayer alarm = last();
		assertEquals(sound(R.raw.ocean_waves), shadowOf(alarm).getDataSource());
		assertTrue(alarm.isPlaying());
		assertTrue(alarm.isLooping());
		AudioManager audio = (AudioManager) d.getSystemService(Context.AUDIO_SERVICE);
		// While ringing, the alarm stream volume is raised to its maximum.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals("Alarm2", text(ringing, R.id.alarmonlayout_alarmlabel));
		// The press time is taken just before the click so it can serve as the lower bound for the
		// new trigger.
		long pressed = System.currentTimeMillis();
		ringing.findViewById(R.id.alarmonlayout_snooze).performClick();
		assertTrue(ringing.isFinishing());
		assertSnoozedNineMinutesAfter(pressed, d);

		// an alarm snoozed an hour after its time rings 9 minutes after the press, not in the past
		IceCache.put(d, "AlarmMSTime2", System.currentTimeMillis() - 60 * 60 * 1000);
		// This fires the alarm that the previous snooze rescheduled.
		ringing = Robolectric.buildActivity(AlarmOnIceActivity.class, fire(alarmTo(AlarmOnIceActivity.class, -1))).setup().get();
		pressed = System.currentTimeMillis();
		ringing.findViewById(R.id.alarmonlayout_snooze).performClick();
		assertSnoozedNineMinutesAfter(pressed, d);

		// it rings again and is stopped: slot cleared, no alarm left
		ringing = Robolectric.buildActivity(AlarmOnIceActivity.class, fire(alarmTo(AlarmOnIceActivity.class, -1))).setup().get();
		ringing.findViewById(R.id.alarmonlayout_stop).performClick();
		assertTrue(ringing.isFinishing());
		// Stop clears the status and time of slot 2 and cancels the alarm. Idling lets the
		// dashboard label refresh.
		assertFalse(IceCache.get(d, "AlarmStatus2", true));
		assertEquals(0L, (long) IceCache.get(d, "AlarmMSTime2", 0L));
		assertEquals(null, alarmTo(AlarmOnIceActivity.class, -1));
		AppRun.idle();
		assertEquals("Alarm unset", text(d, R.id.timealarmlayout_alarm2valuetextview));
	}

	@Test
	public void alarmSlotsCannotShareATimeAndClearDropsTheAlarm() throws Exception {
		final Activity d = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		// slot 1 at the default time (8:00), then slot 2 at the same time is refused
		d.findViewById(R.id.timealarmlayout_alarmicon1).performClick();
		AppRun.idle();
		DialogFragment first = (DialogFragment) d.getFragmentManager().findFragmentByTag("AlarmSettingDialogFragment");
		// Saving without touching the wheels keeps the defaults, 8:00 with the ambient sound.
		first.getDialog().findViewById(R.id.alarmsettings_savebutton).performClick();
		AppRun.idle();
		long time = IceCache.get(d, "AlarmMSTime1", 0L);
		assertEquals(8, IceCalendarManager.getInstance().withMillis(time).getHourOfDay());
		assertEquals(R.raw.ambient, (int) IceCache.get(d, "AlarmSound1", 0));

		d.findViewById(R.id.timealarmlayout_alarmicon2).performClick();
		AppRun.idle();
		DialogFragment second = (DialogFragment) d.getFragmentManager().findFragmentByTag("AlarmSettingDialogFragment");
		second.getDialog().findViewById(R.id.alarmsettings_savebutton).performClick();
		AppRun.idle();
		// The refused save keeps the dialog open and stores nothing, so the read returns its 0
		// default. The error is shown in the most recent dialog, which dialogText reads.
		assertTrue(second.getDialog().isShowing());
		assertEquals(0L, (long) IceCache.get(d, "AlarmMSTime2", 0L));
		assertTrue(dialogText().contains("Alarm date unavailable"));

		// clearing slot 1 from its dialog cancels the registered alarm
		second.getDialog().findViewById(R.id.alarmsettings_close).performClick();
		AppRun.idle();
		d.findViewById(R.id.timealarmlayout_alarmicon1).performClick();
		AppRun.idle();
		DialogFragment again = (DialogFragment) d.getFragmentManager().findFragmentByTag("AlarmSettingDialogFragment");
		// The cancel button of slot 1's dialog clears the slot: no alarm remains registered and
		// its status becomes false.
		again.getDialog().findViewById(R.id.alarmsettings_cancelbutton).performClick();
		AppRun.idle();
		assertEquals(null, alarmTo(AlarmOnIceActivity.class, -1));
		assertFalse(IceCache.get(d, "AlarmStatus1", true));
		assertEquals("Alarm unset", text(d, R.id.timealarmlayout_alarm1valuetextview));
	}

	@Test
	public void weatherShowsTheForecastInFahrenheitOrCelsius() throws Exception {
		// The server's call count is taken before start so that only calls made after it are
		// searched for getWeather.
		int mark = AppRun.server().calls().size();
		final Activity d = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		// The wait ends when the forecast row holds five day views.
		waitFor(() -> ((ViewGroup) d.findViewById(R.id.weather_layoutdays)).getChildCount() == 5);
		assertTrue(AppRun.server().calls().subList(mark, AppRun.server().calls().size()).toString().contains("getWeather"));
		assertEquals("54", text(d, R.id.weather_currenttemptext));
		assertEquals("Temperature fahrenheit", text(d, R.id.weather_currenttempunit));
		// The first day's view is kept and read again after the unit change, which shows the same
		// views are updated in place.
		View monday = ((ViewGroup) d.findViewById(R.id.weather_layoutdays)).getChildAt(0);
		assertEquals("58º", ((TextView) monday.findViewById(R.id.weatherforecastitem_high)).getText().toString());
		assertEquals("44º", ((TextView) monday.findViewById(R.id.weatherforecastitem_low)).getText().toString());

		d.findViewById(R.id.dashboardlayout_settingsbutton).performClick();
		AppRun.idle();
		d.findViewById(R.id.settingsfragment_temperaturec).performClick();
		// These asserts follow the click with no wait, so the redraw in Celsius happens within the
		// click.
		assertEquals("12", text(d, R.id.weather_currenttemptext));
		assertEquals("Temperature celsius", text(d, R.id.weather_currenttempunit));
		assertEquals("14º", ((TextView) monday.findViewById(R.id.weatherforecastitem_high)).getText().toString());
		assertEquals("6º", ((TextView) monday.findViewById(R.id.weatherforecastitem_low)).getText().toString());
		d.findViewById(R.id.settingsfragment_temperaturef).performClick();
		assertEquals("54", text(d, R.id.weather_currenttemptext));
	}

	@Test
	public void radioPlaysAStationOfAGenreOrCountryWithVolumeAndSleepTimer() throws Exception {
		// The server's call count is marked so the station feed request can be found among later
		// calls.
		int mark = AppRun.server().calls().size();
		final Activity d = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		AudioManager audio = (AudioManager) d.getSystemService(Context.AUDIO_SERVICE);

		// no station yet: play opens the station list, loaded from the feed
		d.findViewById(R.id.radiofragment_play).performClick();
		// A one-element array lets the lambda hand back the fragment it found. The wait ends once
		// the dialog exists and its filter list has an adapter, which happens after the feed has
		// loaded.
		final DialogFragment[] dialog = new DialogFragment[1];
		waitFor(() -> (dialog[0] = (DialogFragment) d.getFragmentManager().findFragmentByTag("RadioStationDialogFragment")) != null
				&& ((ListView) dialog[0].getDialog().findViewById(R.id.radiostationfragment_filters)).getAdapter() != null);
		assertTrue(AppRun.server().calls().subList(mark, AppRun.server().calls().size()).toString().contains("radio/radio.json"));
		View window = dialog[0].getDialog().getWindow().getDecorView();
		ListView filters = (ListView) window.findViewById(R.id.radiostationfragment_filters);
		ListView stations = (ListView) window.findViewById(R.id.radiostationfragment_stations);
		assertEquals(2, filters.getAdapter().getCount()); // genres
		// Choosing the second genre leaves one station. Switching to the location filter shows one
		// country with two stations.
		filters.performItemClick(null, 1, 1);
		assertEquals(1, stations.getAdapter().getCount());
		window.findViewById(R.id.radiostationfragment_locationfilter).performClick();
		assertEquals(1, filters.getAdapter().getCount()); // countries
		assertEquals(2, stations.getAdapter().getCount());

		// Position 1 starts the second station, streamed from the stub server's stream path. The
		// test waits for the radio manager to report playing.
		stations.performItemClick(null, 1, 1);
		waitFor(() -> IceRadioManager.getInstance().isPlaying());
		MediaPlayer player = last();
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(AppRun.server().url() + "feeds/radio/stream/quayside-classics"), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		// sleep timer 30 minutes
		window.findViewById(R.id.radiostationfragment_timer30).performClick();
		AppRun.idle();
		// The 30-minute timer starts counting with 30 minutes left, and the dashboard shows the
		// same figure once the dialog closes.
		assertTrue(IceRadioManager.getInstance().isSleepTimerRunning());
		assertEquals(30L, (long) IceRadioManager.getInstance().getMinsRemaining());
		window.findViewById(R.id.radiostationfragment_close).performClick();
		AppRun.idle();
		assertEquals("Quayside Classics", text(d, R.id.radiofragment_stationname));
		assertEquals("30", text(d, R.id.radiofragment_timerremainingminutes));

		// volume from the dashboard
		((SeekBar) d.findViewById(R.id.radiofragment_volume)).setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		d.findViewById(R.id.radiofragment_volumedown).performClick();
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// pause and play again
		d.findViewById(R.id.radiofragment_play).performClick();
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED);
		d.findViewById(R.id.radiofragment_play).performClick();
		waitFor(() -> IceRadioManager.getInstance().isPlaying());

		// the timer runs out: the radio stops
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		assertFalse(IceRadioManager.getInstance().isPlaying());
		assertEquals("Radio sleep timer off", text(d, R.id.radiofragment_timerremainingminutes));
	}

	// ---------------------------------------------------------------- helpers

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}


	private static void animate() {
		// One second of main-looper time, enough for the dim fades to end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static Intent battery(int level, int status) {
		// The scale is 100, so the level reads as a percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	private MediaPlayer last() {
		// This returns the newest player and throws if no player has been created yet.
		return players.get(players.size() - 1);
	}

	private static org.robolectric.shadows.util.DataSource sound(int id) {
		Context app = RuntimeEnvironment.getApplication();
		// The expected source for a raw resource is an android.resource URI built from the package
		// name and the numeric id, in the form compared with a player's data source.
		return org.robolectric.shadows.util.DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
	}

	/** The alarm is set, and cached, nine minutes after the snooze was pressed. */
	private static void assertSnoozedNineMinutesAfter(long pressed, Activity d) {
		// The trigger must fall between press + 540,000 ms and now + 540,000 ms. For example, a
		// press at T checked at T+5 ms accepts T+540,000 through T+540,005.
		long snoozed = alarmTo(AlarmOnIceActivity.class, -1).getTriggerAtMs();
		assertTrue("snoozed " + (snoozed - pressed) + " ms after the press", snoozed >= pressed + 9 * 60 * 1000 && snoozed <= System.currentTimeMillis() + 9 * 60 * 1000);
		assertEquals(snoozed, (long) IceCache.get(d, "AlarmMSTime2", 0L));
	}

	/** The alarm registered for the activity (with the given timeoutFlag, or any when -1), or null. */
	private static ShadowAlarmManager.ScheduledAlarm alarmTo(Class<?> activity, int timeoutFlag) {
		// The first alarm in the shadow's list whose intent targets the activity matches. Intents
		// without a timeoutFlag extra count as 0.
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(activity.getName())
					&& (timeoutFlag == -1 || intent.getIntExtra("timeoutFlag", 0) == timeoutFlag)) {
				return alarm;
			}
		}
		return null;
	}

	/** Sends the alarm's PendingIntent as the system does when it goes off; returns the intent started. */
	private static Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		assertNotNull(alarm);
		// Sending the PendingIntent records the activity start on the shadow application, and it
		// is taken from there.
		alarm.operation.send();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	/** Scrolls a picker list so the value sits in its middle row and lets it settle, as a finger would. */
	private static void pick(View window, int listId, String value) throws Exception {
		// The search covers up to 200 adapter positions from the first visible one.
		ListView list = (ListView) window.findViewById(listId);
		int first = list.getFirstVisiblePosition();
		int target = -1;
		for (int i = first; i < first + 200 && target < 0; i++) {
			if (value.equals(list.getAdapter().getItem(i))) {
				target = i;
			}
		}
		// Selecting the row before the target puts the value in the second visible row. The next
		// assertion checks that row's top sits a third of the way down the list.
		list.setSelection(target - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(value, list.getAdapter().getItem(list.getFirstVisiblePosition() + 1));
		assertEquals(list.getHeight() / 3, list.getChildAt(1).getTop()); // in the middle band
		// The list's private scroll listener is called with SCROLL_STATE_IDLE through reflection,
		// as at the end of a finger scroll, so the picker takes the settled value.
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		((AbsListView.OnScrollListener) field.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String dialogText() {
		// All TextView text in the latest dialog is collected depth-first, one line each, so a
		// message can be matched with contains.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
