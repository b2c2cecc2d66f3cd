/*
 * Feeds a list view with flight records grouped under airline headers. The constructor turns the
 * incoming list into sections: each distinct airline name that passes the selectedAirline filter
 * becomes a dummy header record, followed by that airline's flights in time order. getView draws a
 * header layout or a flight layout, chosen by the isDummy flag. Flight rows get their status text,
 * colour indicator, delay note and shown time from date strings parsed with the pattern "M/d/yyyy
 * h:mm:ss a". The isDeparture flag decides throughout whether departure or arrival fields are read
 * and which airport is shown.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.FlightHistoryAirlineInfo;
import com.tornelia.icedroidplus.core.domain.FlightHistoryInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class FlightHistoryInfoAdapter extends BaseIceAdapter {
	@SuppressWarnings("unused")
	public static final String TAG = FlightHistoryInfoAdapter.class
			.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Compared by equals against the localized "all" label and against airline names while
	 * sectioning, so it must not be null.
	 */
	private String selectedAirline;
	/**
	 * Picks departure or arrival date fields for sorting, status, delay and shown time. For
	 * departures the row shows the destination airport, and for arrivals the origin.
	 */
	private boolean isDeparture = false;

	/**
	 * Holds header records interleaved with flights. It is filled once in the constructor and read
	 * by position in every adapter method.
	 */
	private List<FlightHistoryInfo> data = new ArrayList<FlightHistoryInfo>();

	public FlightHistoryInfoAdapter(Context context,
			List<FlightHistoryInfo> data, String selectedAirline,
			boolean isDeparture) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedAirline = selectedAirline;
		this.isDeparture = isDeparture;

		// Runs after selectedAirline and isDeparture are assigned, because sectioning reads the
		// first and sorting reads the second.
		this.data.addAll(sortAndSectionData(data));
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts: type 0 for header records and type 1 for flights. This must match
		// getItemViewType so that a recycled convertView always carries the matching holder class.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (data.get(position).isDummy) ? 0 : 1;

	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false for any position, so no header or flight row can be selected or clicked.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycler only hands back a view of the same type, so the getTag cast below matches
		// the holder that was created for that type.
		if (getItemViewType(position) == 0) {
			HeaderHolder holder;
			if (convertView == null) {
				holder = new HeaderHolder();
				convertView = inflater.inflate(
						R.layout.flight_stats_section_header_item, null);
				holder.header = (TextViewPlus) ButterKnife.findById(
						convertView, R.id.flightstatdetail_header);
				// The gradient does not depend on the position, so it is set once when the view is
				// inflated rather than on each bind.
				holder.header.setBackgroundDrawable(mTheme
						.colorActiveBgGradient(context));

				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}

			// A header record carries only an airline name, set in sortAndSectionData.
			holder.header.setText(data.get(position).airlineinfo.name);

		} else {
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.flight_stat_detail_item,
						null);
				holder.location = (TextViewPlus) ButterKnife.findById(
						convertView, R.id.flightstatdetail_location);
				holder.typeIndicator = (ImageView) ButterKnife.findById(
						convertView, R.id.flightstatdetail_typeindicator);
				holder.flightNumber = (TextViewPlus) ButterKnife.findById(
						convertView, R.id.flightstatdetail_flightnumber);
				holder.time = (TextViewPlus) ButterKnife.findById(convertView,
						R.id.flightstatdetail_time);
				holder.delayedTime = (TextViewPlus) ButterKnife.findById(
						convertView, R.id.flightstatdetail_timedelay);
				holder.statusIndicator = (ImageView) ButterKnife.findById(
						convertView, R.id.flightstatdetail_statusindicator);
				holder.statusIndicator.setBackgroundDrawable(mTheme
						.statusGreen(context));

				holder.status = (TextViewPlus) ButterKnife.findById(
						convertView, R.id.flightstatdetail_status);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			SimpleDateFormat formatDisplay = IceCalendarManager
					.getSimpleDateFormat("h:mm a");
			DateTimeFormatter formatParse = IceCalendarManager
					.getDateTimeFormat("M/d/yyyy h:mm:ss a");

			// For example, airline code "AB" and flight number "123" give "AB 123".
			holder.flightNumber.setText(data.get(position).airlineinfo.airlineCode
					+ " " + data.get(position).flightNumber);

			holder.statusIndicator.setBackgroundDrawable(calculateStatusIndicator(
					data.get(position), formatParse));

			holder.status.setText(calculateStatus(data.get(position),
					formatParse));

			// Null unless the flight is 15 or more minutes late. Visibility is set in both
			// branches because a recycled row may still be GONE or VISIBLE from an earlier
			// position.
			String delayedText = calculateStatusDelayedTime(data.get(position),
					formatParse);
			if (Utility.isStringNullOrEmpty(delayedText)) {
				holder.delayedTime.setVisibility(View.GONE);
			} else {
				holder.delayedTime.setVisibility(View.VISIBLE);
				holder.delayedTime.setText(IceHtmlRenderer
						.fromHtml(delayedText));
			}

			// On tablets, flightInfo adds the airport name in addition to the airport code.
			Boolean isTabletDevice = Utility.isTabletDevice(context);

			FlightHistoryInfo flightHistoryInfo = data.get(position);
			if (isDeparture) {
				String info = flightInfo(
						flightHistoryInfo.destinationinfo.state,
						flightHistoryInfo.destinationinfo.city,
						flightHistoryInfo.destinationinfo.name,
						flightHistoryInfo.destinationinfo.airportCode,
						isTabletDevice);
				holder.location.setText(info);
				holder.typeIndicator.setBackgroundDrawable(context
						.getResources()
						.getDrawable(R.drawable.departures));
				// retreiveDisplayTime returns the raw estimated or published string. It is parsed
				// with the record pattern and then reformatted as "h:mm a", so "3/4/2020 5:07:00
				// PM" is shown as "5:07 PM".
				holder.time.setText(IceHtmlRenderer
						.fromHtml(formatDisplay.format(formatParse
								.parseDateTime(
										retreiveDisplayTime(
												flightHistoryInfo, formatParse))
								.toDate())));
			} else {
				String info = flightInfo(flightHistoryInfo.origininfo.state,
						flightHistoryInfo.origininfo.city,
						flightHistoryInfo.origininfo.name,
						flightHistoryInfo.origininfo.airportCode,
						isTabletDevice);
				holder.location.setText(info);
				holder.typeIndicator.setBackgroundDrawable(context
						.getResources().getDrawable(R.drawable.arrivals));
				holder.time.setText(IceHtmlRenderer
						.fromHtml(formatDisplay.format(formatParse
								.parseDateTime(
										retreiveDisplayTime(
												flightHistoryInfo, formatParse))
								.toDate())));
			}
		}
		return convertView;
	}

	private class HeaderHolder {
		TextViewPlus header;
	}

	private class ItemHolder {
		TextViewPlus location;
		ImageView typeIndicator;
		TextViewPlus flightNumber;
		TextViewPlus time;
		TextViewPlus delayedTime;
		ImageView statusIndicator;
		TextViewPlus status;
	}

	/**
	 * Builds "city, state - code", and on tablets "city, state - name (code)". For example,
	 * "Springfield", "IL", "Capital Airport", "SPI" with showAirport true gives "Springfield, IL -
	 * Capital Airport (SPI)". An empty or null state drops the ", state" part.
	 */
	private String flightInfo(String state, String city, String airportName,
			String airportCode, Boolean showAirport) {
		String flightInfo = "";
		flightInfo += city;
		if (!Utility.isStringNullOrEmpty(state)) {
			flightInfo += ", " + state;
		}
		flightInfo += " - ";

		if (showAirport) {
			flightInfo += airportName;
			flightInfo += (" (");
		}

		flightInfo += airportCode;

		if (showAirport) {
			flightInfo += (")");
		}

		return flightInfo;
	}

	// Data Sorting Methods
	private List<FlightHistoryInfo> sortAndSectionData(
			List<FlightHistoryInfo> data) {
		// Collects the distinct airline names in first-seen order. For example, names ["Beta",
		// "alpha", "Beta"] give ["Beta", "alpha"], which the case-insensitive sort below turns
		// into ["alpha", "Beta"].
		List<String> airlines = new ArrayList<String>();
		List<FlightHistoryInfo> uiData = new ArrayList<FlightHistoryInfo>();

		for (FlightHistoryInfo fhi : data) {
			if (!airlines.contains(fhi.airlineinfo.name)) {
				airlines.add(fhi.airlineinfo.name);
			}
		}

		Collections.sort(airlines, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});

		for (String airline : airlines) {

			// The "all" label admits every airline. Any other value admits only an exact,
			// case-sensitive name match. If nothing matches, the adapter ends up empty.
			if (selectedAirline.equals(IceDescriptions.get("flightstats",
					"allLabel"))
					|| selectedAirline.equals(airline)) {
				// Add dummy FlightHistoryInfo as adapter section header
				FlightHistoryInfo newInfo = new FlightHistoryInfo();
				// The header record gets only an airline name and the isDummy flag. getView routes
				// it to the header layout, which reads nothing else.
				newInfo.airlineinfo = new FlightHistoryAirlineInfo();
				newInfo.airlineinfo.name = airline;
				newInfo.isDummy = true;

				uiData.add(newInfo);

				List<FlightHistoryInfo> airlineMatches = new ArrayList<FlightHistoryInfo>();
				// add airline flights
				for (FlightHistoryInfo fhi : data) {
					// Matches on the same exact name that built the airline list, so each flight
					// lands under exactly one header.
					if (fhi.airlineinfo.name.equals(airline)) {
						airlineMatches.add(fhi);
					}
				}

				uiData.addAll(sortByDateAscending(airlineMatches));
			}
		}

		return uiData;
	}

	private List<FlightHistoryInfo> sortByDateAscending(
			List<FlightHistoryInfo> data) {
		// Sorts the list in place and returns it. Lists with zero or one entries are returned as
		// they are.
		if (data.size() > 1) {
			Collections.sort(data, new Comparator<FlightHistoryInfo>() {
				@Override
				public int compare(FlightHistoryInfo lhs, FlightHistoryInfo rhs) {
					// The sort key is the same estimated-or-published choice that
					// retreiveDisplayTime makes, so rows appear in the order of the times they
					// show.
					DateTimeFormatter format = IceCalendarManager
							.getDateTimeFormat("M/d/yyyy h:mm:ss a");
					long lTime, rTime;

					if (isDeparture) {
						// Departure
						DateTime lDate = format
								.parseDateTime(lhs.estimatedRunwayDepartureDate);
						DateTime rDate = format
								.parseDateTime(rhs.estimatedRunwayDepartureDate);

						// Each flight is placed by its own estimated time, or by its published time
						// when its estimate is at or before the epoch (millis <= 0), so that every
						// flight keeps one sort key and the order stays consistent.
						if (lDate.getMillis() <= 0) {
							// Use published
							lDate = format
									.parseDateTime(lhs.publishedDepartureDate);
						}
						if (rDate.getMillis() <= 0) {
							rDate = format
									.parseDateTime(rhs.publishedDepartureDate);
						}
						lTime = lDate.getMillis();
						rTime = rDate.getMillis();

					} else {
						// Arrival
						DateTime lDate = format
								.parseDateTime(lhs.estimatedRunwayArrivalDate);
						DateTime rDate = format
								.parseDateTime(rhs.estimatedRunwayArrivalDate);

						// Arrivals follow the same fallback from estimated to published as
						// departures.
						if (lDate.getMillis() <= 0) {
							// Use published
							lDate = format
									.parseDateTime(lhs.publishedArrivalDate);
						}
						if (rDate.getMillis() <= 0) {
							rDate = format
									.parseDateTime(rhs.publishedArrivalDate);
						}
						lTime = lDate.getMillis();
						rTime = rDate.getMillis();
					}

					// Compares the longs directly instead of subtracting them, so large gaps
					// between times cannot overflow an int result.
					return lTime < rTime ? -1 : lTime > rTime ? 1 : 0;
				}
			});
		}
		return data;
	}

	private String calculateStatus(FlightHistoryInfo info,
			DateTimeFormatter format) {
		String status;
		// Matches "Landed" and "Cancelled" exactly. The status must not be null, because equals is
		// called on it.
		if (info.status.equals("Landed")) {
			status = IceDescriptions.get("flightstats", "landedStatusLabel");
		} else if (info.status.equals("Cancelled")) {
			status = IceDescriptions.get("flightstats", "canceledStatusLabel");
		} else {
			DateTime estimated, scheduled;
			if (isDeparture) {
				estimated = format.parseDateTime(info.estimatedRunwayDepartureDate);
				scheduled = format.parseDateTime(info.scheduledRunwayDepartureDate);

			} else {
				estimated = format.parseDateTime(info.estimatedRunwayArrivalDate);
				scheduled = format.parseDateTime(info.scheduledRunwayArrivalDate);

			}

			// Unless both times lie after the epoch, the status is reported as unknown.
			if (estimated.getMillis() > 0 && scheduled.getMillis() > 0) {
				// Divides toward zero. Estimated 10:20 against scheduled 10:00 gives 20, so the
				// flight is delayed. A gap of 14 min 59 s gives 14, so it is on time. Early
				// flights give negative values, which count as on time.
				int diffInMinutes = (int) ((estimated.getMillis() - scheduled
						.getMillis()) / 1000) / 60;

				status = diffInMinutes >= 15 ? IceDescriptions.get(
						"flightstats", "delayedStatusLabel") : IceDescriptions
						.get("flightstats", "onTimeStatusLabel");
			} else {
				status = IceDescriptions.get("flightstats",
						"unknownStatusLabel");
			}
		}
		return status;
	}

	private String calculateStatusDelayedTime(FlightHistoryInfo info,
			DateTimeFormatter format) {
		// Only cancelled flights skip this check, so a landed flight can still show its delay.
		if (!info.status.equals("Cancelled")) {
			DateTime estimated, scheduled;
			if (isDeparture) {
				estimated = format.parseDateTime(info.estimatedRunwayDepartureDate);
				scheduled = format.parseDateTime(info.scheduledRunwayDepartureDate);

			} else {
				estimated = format.parseDateTime(info.estimatedRunwayArrivalDate);
				scheduled = format.parseDateTime(info.scheduledRunwayArrivalDate);

			}

			if (estimated.getMillis() > 0 && scheduled.getMillis() > 0) {
				int diffInMinutes = (int) ((estimated.getMillis() - scheduled
						.getMillis()) / 1000) / 60;

				// Uses the same 15-minute threshold as calculateStatus. The returned HTML, for
				// example a red "(20 minutes late)", is rendered by IceHtmlRenderer.fromHtml in
				// getView.
				if (diffInMinutes >= 15) {
					return "<font color=#F00000> ("
							+ IceNumberManager.formatNumber(diffInMinutes)
							+ " " + IceDescriptions.get("flightstats",

									"minutesLateLabel") + ")</font>";
				}
			}
		}
		// Null tells getView to hide the delay text.
		return null;
	}

	private Drawable calculateStatusIndicator(FlightHistoryInfo info,
			DateTimeFormatter format) {
		Drawable drawable;
		// Blue for landed and red for cancelled. Other flights are red when 15 or more minutes
		// late, green otherwise, and gray when either time is missing. These branches mirror
		// calculateStatus, so the colour agrees with the label.
		if (info.status.equals("Landed")) {
			drawable = mTheme.statusBlue(context);
		} else if (info.status.equals("Cancelled")) {
			drawable = mTheme.statusRed(context);
		} else {
			DateTime estimated, scheduled;
			if (isDeparture) {
				estimated = format.parseDateTime(info.estimatedRunwayDepartureDate);
				scheduled = format.parseDateTime(info.scheduledRunwayDepartureDate);

			} else {
				estimated = format.parseDateTime(info.estimatedRunwayArrivalDate);
				scheduled = format.parseDateTime(info.scheduledRunwayArrivalDate);
						
			}

			if (estimated.getMillis() > 0 && scheduled.getMillis() > 0) {
				int diffInMinutes = (int) ((estimated.getMillis() - scheduled
						.getMillis()) / 1000) / 60;

				if (diffInMinutes > 0 && diffInMinutes >= 15) {
					drawable = mTheme.statusRed(context);
				} else {
					drawable = mTheme.statusGreen(context);
				}
			} else {
				drawable = mTheme.statusGray(context);
			}
		}
		
		return drawable;
	}

	private String retreiveDisplayTime(FlightHistoryInfo info,
			DateTimeFormatter format) {
		// Returns the estimated string when it parses to a time after the epoch, and otherwise the
		// published string for the same direction.
		return (isDeparture ? (format.parseDateTime(
				info.estimatedRunwayDepartureDate).getMillis() > 0 ? info.estimatedRunwayDepartureDate
				: info.publishedDepartureDate)
				: (format.parseDateTime(info.estimatedRunwayArrivalDate)
						.getMillis() > 0 ? info.estimatedRunwayArrivalDate
						: info.publishedArrivalDate));
	}
}
