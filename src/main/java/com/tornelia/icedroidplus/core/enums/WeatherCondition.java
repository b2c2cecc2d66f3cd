/*
 * Maps weather condition text to one of a small set of weather drawables, so that a condition
 * string can be shown as an icon. Each constant pairs a display name with a drawable id, and many
 * conditions share one drawable (for example every fog and dust variant uses the cloudy icon).
 * getResourceGivenName scans all constants in declaration order and compares display names
 * case-insensitively. If nothing matches, it falls back to the partly cloudy drawable.
 */
package com.tornelia.icedroidplus.core.enums;

import com.tornelia.icedroidplus.core.R;

public enum WeatherCondition
{
	/**
	 * The quoted strings, not the constant identifiers, are what getResourceGivenName compares
	 * against, so editing a string changes which input text maps to that icon.
	 */
	CHANCE_OF_FLURRIES("Chance of Flurries", R.drawable.weather_snow),
	CHANCE_OF_RAIN("Chance of Rain", R.drawable.weather_partlyrain),
	CHANCE_OF_FREEZING_RAIN("Chance of Freezing Rain", R.drawable.weather_rain),
	CHANCE_OF_SLEET("Chance of Sleet", R.drawable.weather_snow),
	CHANCE_OF_SNOW("Chance of Snow", R.drawable.weather_snow),
	CHANCE_OF_THUNDERSTORMS("Chance of Thunderstorms", R.drawable.weather_tstorm),
	CHANCE_OF_A_THUNDERSTORM("Chance of a Thunderstorm", R.drawable.weather_tstorm),
	CLEAR("Clear", R.drawable.weather_sunny),
	CLOUDY("Cloudy",  R.drawable.weather_cloudy),
	DRIZZLE("Drizzle", R.drawable.weather_partlyrain),
	FLURRIES("Flurries", R.drawable.weather_snow),
	FOG("Fog", R.drawable.weather_cloudy),
	HAZE("Haze", R.drawable.weather_cloudy),
	ICE_CRYSTALS("Ice Crystals", R.drawable.weather_snow),
	ICE_PELLETS("Ice Pellets", R.drawable.weather_snow),
	MOSTLY_CLOUDY("Mostly Cloudy", R.drawable.weather_partlycloudy),
	MOSTLY_SUNNY("Mostly Sunny", R.drawable.weather_partlysunny),
	PARTLY_CLOUDY("Partly Cloudy", R.drawable.weather_partlycloudy),
	PARTLY_SUNNY("Partly Sunny", R.drawable.weather_partlysunny),
	FREEZING_RAIN("Freezing Rain", R.drawable.weather_rain),
	RAIN("Rain", R.drawable.weather_rain),
	SLEET("Sleet", R.drawable.weather_rain),
	SNOW("Snow", R.drawable.weather_snow),
	SUNNY("Sunny", R.drawable.weather_sunny),
	THUNDERSTORMS("Thunderstorms", R.drawable.weather_tstorm),
	THUNDERSTORM("Thunderstorm", R.drawable.weather_tstorm),
	OVERCAST("Overcast", R.drawable.weather_cloudy),
	SCATTERED_CLOUDS("Scattered Clouds", R.drawable.weather_partlysunny),
	SNOW_GRAINS("Snow Grains", R.drawable.weather_snow),
	HAIL("Hail", R.drawable.weather_rain),
	MIST("Mist", R.drawable.weather_partlyrain),
	FOG_PATCHES("Fog Patches", R.drawable.weather_cloudy),
	SMOKE("Smoke", R.drawable.weather_cloudy),
	VOLCANIC_ASH("Volcanic Ash", R.drawable.weather_cloudy),
	WIDESPREAD_DUST("Widespread Dust", R.drawable.weather_cloudy),
	SAND("Sand", R.drawable.weather_cloudy),
	SPRAY("Spray", R.drawable.weather_cloudy),
	DUST_WHIRLS("Dust Whirls", R.drawable.weather_cloudy),
	SANDSTORM("Sandstorm", R.drawable.weather_cloudy),
	LOW_DRIFTING_SNOW("Low Drifting Snow", R.drawable.weather_snow),
	LOW_DRIFTING_WIDESPREAD_DUST("Low Drifting Widespread Dust", R.drawable.weather_cloudy),
	LOW_DRIFTING_SAND("Low Drifting Sand", R.drawable.weather_cloudy),
	BLOWING_SNOW("Blowing Snow", R.drawable.weather_snow),
	BLOWING_WIDESPREAD_DUST("Blowing Widespread Dust", R.drawable.weather_cloudy),
	BLOWING_SAND("Blowing Sand", R.drawable.weather_cloudy),
	RAIN_MIST("Rain Mist", R.drawable.weather_partlyrain),
	RAIN_SHOWERS("Rain Showers", R.drawable.weather_rain),
	SNOW_SHOWERS("Snow Showers", R.drawable.weather_snow),
	SNOW_BLOWING_SNOW_MIST("Snow Blowing Snow Mist", R.drawable.weather_snow),
	ICE_PELLET_SHOWERS("Ice Pellet Showers", R.drawable.weather_snow),
	HAIL_SHOWERS("Hail Showers", R.drawable.weather_snow),
	SMALL_HAIL_SHOWERS("Small Hail Showers", R.drawable.weather_rain),
	THUNDERSTORMS_AND_RAIN("Thunderstorms and Rain", R.drawable.weather_tstormrain),
	THUNDERSTORMS_AND_SNOW("Thunderstorms and Snow", R.drawable.weather_snow),
	THUNDERSTORMS_AND_ICE_PELLETS("Thunderstorms and Ice Pellets", R.drawable.weather_snow),
	THUNDERSTORMS_WITH_HAIL("Thunderstorms with Hail", R.drawable.weather_tstorm),
	THUNDERSTORMS_WITH_SMALL_HAIL("Thunderstorms with Small Hail", R.drawable.weather_tstorm),
	FREEZING_DRIZZLE("Freezing Drizzle", R.drawable.weather_rain),
	FREEZING_FOG("Freezing Fog", R.drawable.weather_cloudy),
	PATCHES_OF_FOG("Patches of Fog", R.drawable.weather_cloudy),
	SHALLOW_FOG("Shallow Fog", R.drawable.weather_cloudy),
	PARTIAL_FOG("Partial Fog", R.drawable.weather_cloudy),
	SMALL_HAIL("Small Hail", R.drawable.weather_cloudy),
	SQUALS("Squals", R.drawable.weather_rain),
	FUNNEL_CLOUD("Funnel Cloud", R.drawable.weather_tstormrain);
	
	// Member Variables  
	private String name;
	/**
	 * An R.drawable id that getResourceGivenName returns for a matching name.
	 */
	private int resource;
	
	/*
	 * Constructor - Contains the Weather Condition 
	 * name and corresponding drawable.
	 */
	WeatherCondition(String name, int resource)
	{
		this.name = name;
		this.resource = resource;
	}
	
	/*
	 * Returns the Weather Condition name.
	 */
	public String getName()
	{
		return name;
	}
	
	/*
	 * Returns the corresponding Weather Condition drawable.
	 */
	public int getResource()
	{
		return resource;
	}
	
	/**
	 * Returns the Weather Resource given the name of a Weather Condition.
	 * By default this method will return the Partly Cloudy Weather 
	 * Resource if a proper value wasn't found.
	 * 
	 * @param name  the name of a Weather Condition
	 * @return      the Weather Resource associated with the given name; Partly Cloudy by default
	 */
	public static int getResourceGivenName(String name)
	{
		// This default is what a null or unmatched name returns. "Tornado" and "partly cloudy"
		// both yield weather_partlycloudy, so callers cannot tell a miss from a real partly cloudy
		// match.
		int resource = R.drawable.weather_partlycloudy;
		
		// Null skips the scan and keeps the default; equalsIgnoreCase would return false for null
		// anyway, so the result is the same either way.
		if(name != null)
		{
			for(WeatherCondition wc : WeatherCondition.values())
			{
				// The comparison ignores case but not spacing: "mostly sunny" matches
				// MOSTLY_SUNNY, while " Rain" with a leading space matches nothing and gets the
				// default.
				if(wc.getName().equalsIgnoreCase(name))
				{
					resource = wc.getResource();
					// Stops at the first match, so if two display names ever matched the same
					// input, the earlier constant would win.
					break;
				}
			}
		}
		
		return resource;
	}
}
