package com.tornelia.icedroidplus.core.global.utility;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An central class to handle number formatting for the application.
 */
public class IceNumberManager {
	/** The log tag for this class. */	
	public static final String TAG = "IceNumberManager";
	
	
	/**
	 * Format a long to be displayed in a TextView or EditText based on the user's locality.
	 *
	 * @param longToConvert	The long to convert.
 	 * @return string
	 */
	public static String formatNumber (long longToConvert)
	{
		// Grouping and decimal separators follow the locale from GlobalSettings, e.g. 1234567
		// becomes 1.234.567 in a German locale.
		return NumberFormat.getInstance(GlobalSettings.getInstance().getLocale()).format(longToConvert);
	}	
	
	
	/**
	 * Format a double to be displayed in a TextView or EditText based on the user's locality.
	 *
	 * @param doubleToConvert	The double to convert.
 	 * @return string
	 */
	public static String formatNumber (double doubleToConvert)
	{
		return NumberFormat.getInstance(GlobalSettings.getInstance().getLocale()).format(doubleToConvert);
	}
	
	
	/**
	 * Format a string to be displayed in a TextView or EditText based on the user's locality.
	 *
	 * @param stringToConvert	The string to convert.
 	 * @return string
	 */
	public static String formatNumber (String stringToConvert)
	{
		// The string must be a plain integer within int range; "1.5", "1,000" or null throw
		// instead of being formatted.
		int tempInt = Integer.parseInt(stringToConvert);
		return NumberFormat.getInstance(GlobalSettings.getInstance().getLocale()).format(tempInt);
	}
	
	
	/**
	 * Format a long to be displayed in a TextView or EditText based on the user's locality and the pattern
 	 * according to the documentation for DecimalFormat.applyPattern found in the Android Reference.
	 *
	 * @param longToConvert	The long to convert.
	 * @param pattern		The pattern.
 	 * @return string
	 */
	public static String formatNumber (long longToConvert, String pattern)
	{
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(GlobalSettings.getInstance().getLocale());
		// The pattern replaces the locale's default layout, but separators still come from the
		// locale, e.g. "#,##0.00" gives 1.234,50 in German.
		df.applyPattern(pattern);
		return df.format(longToConvert);
	}
	
	
	/**
	 * Format a double to be displayed in a TextView or EditText based on the user's locality and the pattern
 	 * according to the documentation for DecimalFormat.applyPattern found in the Android Reference.
	 *
	 * @param doubleToConvert	The double to convert.
	 * @param pattern		The pattern.
 	 * @return string
	 */
	public static String formatNumber (double doubleToConvert, String pattern)
	{
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(GlobalSettings.getInstance().getLocale());
		df.applyPattern(pattern);
		return df.format(doubleToConvert);
	}
	
	
	/**
	 * Format a string to be displayed in a TextView or EditText based on the user's locality and the pattern
 	 * according to the documentation for DecimalFormat.applyPattern found in the Android Reference.
	 *
	 * @param stringToConvert	The string to convert.
	 * @param pattern		The pattern.
 	 * @return string
	 */
	public static String formatNumber (String stringToConvert, String pattern)
	{
		// Convert to int.
		int tempInt = Integer.parseInt(stringToConvert);
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(GlobalSettings.getInstance().getLocale());
		df.applyPattern(pattern);
		return df.format(tempInt);
	}
	
	
	/**
	 * Format the numeric string using the US locale.
	 *
	 * @param textFromUser	The text to convert.
 	 * @return string
	 */
	public static String convertToInternal (String textFromUser)
	{
		// Gives a fixed US form, e.g. "1234567" becomes "1,234,567"; the input must be a plain
		// integer string.
		int tempInt = Integer.parseInt(textFromUser);
		return NumberFormat.getInstance(Locale.US).format(tempInt);
	}
	
	
	/**
	 * convert the temperature in celsius to the temperature in fahrenheit.
	 *
	 * @param celsius	The temperature in celsius
 	 * @return int
	 */
	public static int convertCelsiusToFahrenheit(int celsius) 
	{
	    // Integer division truncates toward zero, e.g. 37 gives 333 / 5 = 66 + 32 = 98 rather than
	    // 98.6.
	    return ((celsius * 9) / 5) + 32;
	}
	
	
	/**
	 * convert the temperature in fahrenheit to the temperature in celsius.
	 *
	 * @param fahrenheit	The temperature in fahrenheit
 	 * @return int
	 */
	public static int convertFahrenheitToCelsius(int fahrenheit) 
	{
		// Truncates toward zero, e.g. 100 gives 68 * 5 / 9 = 37 rather than 37.78, and 0 gives
		// -17.
		return ((fahrenheit - 32) * 5) / 9;
	}
}
