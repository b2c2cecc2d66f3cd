package com.tornelia.icedroidplus.core.global.utility;

import com.tornelia.icedroidplus.core.domain.HotelInformation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class IceCalendarManager {

	public static final String TAG = "IceCalendarManager";

    /**
     * Returns the current hotel time, truncated to the minute.
     *
     * @return the current hotel time
     */
	public static DateTime getInstance() {
		TimeZone timezone = getTimeZone();
		// Zeroing seconds and millis makes values taken within one minute equal, e.g. 10:42:37.512
		// becomes 10:42:00.000.
		DateTime timestamp = new DateTime(DateTimeZone.forTimeZone(timezone)).withSecondOfMinute(0).withMillisOfSecond(0);

		return timestamp;
	}

	public static DateTime getInstance(TimeZone timeZone){
		DateTime timestamp = null;
		// A null zone falls back to the hotel zone.
		if(timeZone != null){
			timestamp = new DateTime(DateTimeZone.forTimeZone(timeZone)).withSecondOfMinute(0).withMillisOfSecond(0);
		}else{
			timestamp = getInstance();
		}
		return timestamp;
	}

	public static DateTime getUTCInstance() {
		DateTime utcTime = new DateTime(DateTimeZone.UTC);
        return utcTime.withSecondOfMinute(0).withMillisOfSecond(0);
    }

    public static DateTime getLocalInstance() {
        // Uses the device default zone, not the hotel zone.
        return new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
    }

    public static DateTimeZone getDateTimeZone() {
        DateTimeZone mDateTimeZone;

            try {
                // Joda throws IllegalArgumentException for a java zone it cannot map; the fallback
                // below keeps callers from seeing it.
                mDateTimeZone = DateTimeZone.forTimeZone(getTimeZone());
            } catch (IllegalArgumentException iae) {
                // Fall back to a fixed UTC zone when the hotel zone can't be used
                mDateTimeZone = DateTimeZone.forTimeZone(new TimeZone() {
                    @Override
                    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int timeOfDayMillis) {
                        return 0;
                    }

                    @Override
                    public int getRawOffset() {
                        return 0;
                    }

                    @Override
                    public boolean inDaylightTime(Date time) {
                        return false;
                    }

                    @Override
                    public void setRawOffset(int offsetMillis) {

                    }

                    @Override
                    public boolean useDaylightTime() {
                        return false;
                    }

                    @Override
                    public String getID() {
                        return "UTC";
                    }
                });
            }

        return mDateTimeZone;
    }

	/**
	 * Gets the hotel time zone.
	 *
	 * @return HotelTimeZone value if EXISTS, device default time zone otherwise.
	 */
	public static TimeZone getTimeZone() {
		TimeZone tz;
		// An unrecognised offset string gives GMT from TimeZone.getTimeZone, yet the ID is still
		// overwritten with the raw string.
		if (HotelInformation.getInstance().timeZoneOffset != null) {
			tz = TimeZone.getTimeZone(HotelInformation.getInstance().timeZoneOffset);
			// Setting the ID keeps the stored offset string as the zone name shown by "z"
			// patterns.
			tz.setID(HotelInformation.getInstance().timeZoneOffset);
		} else {
			tz = TimeZone.getDefault();
		}
		return tz;
	}

	public static SimpleDateFormat getSimpleDateFormat(String format) {
		// A new formatter each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, GlobalSettings.getInstance().getLocale());
		simpleDateFormat.setTimeZone(getTimeZone());
		return simpleDateFormat;
	}

    public static DateTimeFormatter getDateTimeFormat(String format) {
        return DateTimeFormat.forPattern(format).withZone(getDateTimeZone());
    }

    public static DateTimeFormatter getDateTimeFormatICS(String format) {
        // Fixed US locale so month and day names parse and print the same on every device,
        // whatever its language.
        return DateTimeFormat.forPattern(format).withZone(getDateTimeZone()).withLocale(Locale.US);
    }

	public static DateTimeFormatter getDateTimeFormatWithLocale(String format) {
		return DateTimeFormat.forPattern(format).withZone(getDateTimeZone()).withLocale(GlobalSettings.getInstance().getLocale());
	}

    public static DateTimeFormatter getFullDateTimeFormat() {
        return DateTimeFormat.fullDateTime().withZone(getDateTimeZone());
    }

    public static String printHotelDateTimeForDisplay(DateTime dateTime, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, GlobalSettings.getInstance().getLocale());
        simpleDateFormat.setTimeZone(getTimeZone());
        return simpleDateFormat.format(dateTime.toDate());
    }

	public static String printDateTimeForDisplay(DateTime dateTime, SimpleDateFormat format) {
		return format.format(dateTime.toDate());
	}

	public static String printDateTimeForDisplay(DateTime dateTime, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, GlobalSettings.getInstance().getLocale());
		simpleDateFormat.setTimeZone(getTimeZone());
		return simpleDateFormat.format(dateTime.toDate());
	}

	public static String printDateTimeForDisplay(String dateString, String inputFormat) {
		DateTime dateTime = getDateTimeFormat(inputFormat).parseDateTime(dateString);
		// Output uses the input pattern, so only locale-dependent fields such as month names
		// change.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputFormat, GlobalSettings.getInstance().getLocale());
		simpleDateFormat.setTimeZone(getTimeZone());
		return simpleDateFormat.format(dateTime.toDate());
	}

	public static String printDateTimeForDisplay(String dateString, SimpleDateFormat inputFormat) {
		DateTime dateTime = getDateTimeFormat(inputFormat.toPattern()).parseDateTime(dateString);
		return inputFormat.format(dateTime.toDate());
	}

    public static String printDateTimeForDisplay(DateTime dateTime, int dateFormat, int timeFormat) {
        // These style-based formatters keep the device default zone; no hotel zone is set.
        DateFormat df = SimpleDateFormat.getDateTimeInstance(dateFormat, timeFormat, GlobalSettings.getInstance().getLocale());
        return df.format(dateTime.toDate());
    }

	public static String printDateForDisplay(DateTime dateTime, int dateFormat) {
		DateFormat df = SimpleDateFormat.getDateInstance(dateFormat, GlobalSettings.getInstance().getLocale());
		return df.format(dateTime.toDate());
	}

	public static String printTimeForDisplay(DateTime dateTime, int timeFormat) {
		DateFormat df = SimpleDateFormat.getTimeInstance(timeFormat, GlobalSettings.getInstance().getLocale());
		return df.format(dateTime.toDate());
	}

    /**
     * This method takes a String input of AM or PM and prints the localized format
     *
     * @param localAmPm: The local AM PM string to print out
     *
     * @return the correctly localized local AM PM string
     */
    public static String printAmPmForDisplay(String localAmPm) {
		DateTimeFormatter dateFormat = DateTimeFormat.forPattern("a");
		// The input must be an AM/PM marker in the JVM default locale or parsing throws.
		return dateFormat.withLocale(GlobalSettings.getInstance().getLocale()).print(DateTimeFormat.forPattern("a").parseDateTime(localAmPm));
	}

    public static String printDateTime(DateTime dateTime) {
        // Fixed US layout with 12-hour clock, milliseconds and zone name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd h:mm:ss:S a z", Locale.US);
        simpleDateFormat.setTimeZone(getTimeZone());

        return simpleDateFormat.format(dateTime.toDate());
    }

	/**
	 * Prints out the correct date in locale format
	 *
	 * @param dateTime: The date time you want to print out
	 *
	 * @return the date in the locale's short date format
	 */
	public static String printDateWithLocale(DateTime dateTime) {
		DateFormat temp = DateFormat.getDateInstance(DateFormat.SHORT, GlobalSettings.getInstance().getLocale());
		temp.setTimeZone(getTimeZone());
		return temp.format(dateTime.toDate());
	}

	/**
	 * Prints out the correct time in locale format
	 *
	 * @param dateTime: The date time you want to print out
	 *
	 * @return the time in the device's 12/24 hour format on in-room devices, otherwise in the locale's short time format
	 */
	public static String printTimeWithLocale(DateTime dateTime) {
		String display;
		// In-room devices follow the device 12/24-hour setting; others use the locale's short time
		// style.
		if(GlobalSettings.getInstance().isInRoomDevice){
			SimpleDateFormat simpleDateFormat;
			if(GlobalSettings.getInstance().is24Hour()){
				simpleDateFormat = getSimpleDateFormat("H:mm");
			} else {
				simpleDateFormat = getSimpleDateFormat("h:mm a");
			}

			display = simpleDateFormat.format(dateTime.toDate());
		} else {
			DateFormat temp = DateFormat.getTimeInstance(DateFormat.SHORT, GlobalSettings.getInstance().getLocale());
			temp.setTimeZone(getTimeZone());
			display = temp.format(dateTime.toDate());
		}
		return display;
	}

    /**
     * Prints out the time and date in a given format using the US locale.
     *
     * @param dateTime: The date time you want to print out
     * @param dateFormat: The format you want the date to be in
     *
     * @return the correct format of the date in string format
     */
    public static String printDateTime(DateTime dateTime, String dateFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
        simpleDateFormat.setTimeZone(getTimeZone());

        return simpleDateFormat.format(dateTime.toDate());
    }

	public static String printDateTimeWithLocale(DateTime dateTime, String dateFormat) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, GlobalSettings.getInstance().getLocale());
		simpleDateFormat.setTimeZone(getTimeZone());
		return simpleDateFormat.format(dateTime.toDate());
	}

	public static String printDateTimeWithLocale(String dateTime, String inputFormat) {
		DateTimeFormatter dtFormat = DateTimeFormat.forPattern(inputFormat).withLocale(Locale.US);
		DateTime tempDate = dtFormat.parseDateTime(dateTime);

		// The style string's two letters choose a short date and no time part, so only the date is
		// printed.
		return DateTimeFormat.forStyle("S-").withLocale(GlobalSettings.getInstance().getLocale()).print(tempDate);
	}
}
