/*
 * Turns a JSON array of flight records into FlightHistoryInfo objects and lets each one travel
 * between Android components as a Parcelable. parseJson copies each top-level string field by key
 * and hands the airline, origin and destination sub-objects to their own parsers as JSON text. The
 * Parcel constructor and writeToParcel must read and write the same values in the same order: the
 * dummy flag first, then the string fields, then the three nested objects as Serializables.
 * parseJson leaves isDummy at false, and the parcel carries it across unchanged.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightHistoryInfo  implements Parcelable {
	public static final String TAG = "FlightHistoryInfo";
	
	public String departureAirportTimeZoneOffset;
	public String arrivalAirportTimeZoneOffset;
	public String arrivalDate;
	public String arrivalTerminal;
	public String creatorCode;
	public String departureDate;
	public String departureTerminal;
	public String estimatedRunwayArrivalDate;
	public String estimatedRunwayDepartureDate;
	public String flightHistoryId;
	public String flightNumber;
	public String publishedArrivalDate;
	public String publishedDepartureDate;
	public String scheduledAirTime;
	public String scheduledAircraftType;
	public String scheduledBlockTime;
	public String scheduledGateArrivalDate;
	public String scheduledGateDepartureDate;
	public String scheduledRunwayArrivalDate;
	public String scheduledRunwayDepartureDate;
	public String status;
	public String statusCode;
	public FlightHistoryAirlineInfo airlineinfo;
	public FlightHistoryOriginInfo origininfo;
	public FlightHistoryDestinationInfo destinationinfo;
	
	/**
	 * Defaults to false and is not set by parseJson. It is the only flag written to the parcel, as
	 * a one-element boolean array.
	 */
	public boolean isDummy = false;
	
	public FlightHistoryInfo() {
		
	}
	
	/**
	 * Returns one entry per array element, in array order. Every key read with getString is
	 * required: a missing key throws JSONException, which ends the whole loop, so the result holds
	 * only the records parsed before the bad one. For an array of three where the second lacks
	 * "Status", the result has one entry. Unparseable input gives an empty list, never null.
	 */
	public static List<FlightHistoryInfo> parseJson(String json) {
		List<FlightHistoryInfo> list = new ArrayList<FlightHistoryInfo>();
		
		try {
			JSONArray array = new JSONArray(json);

			for( int i = 0; i < array.length(); i++ ) {
				JSONObject obj = array.getJSONObject(i);
				
				FlightHistoryInfo info = new FlightHistoryInfo();
				
				info.departureAirportTimeZoneOffset = obj.getString("DepartureAirportTimeZoneOffset");
				info.arrivalAirportTimeZoneOffset = obj.getString("ArrivalAirportTimeZoneOffset");
				info.arrivalDate = obj.getString("ArrivalDate");
				info.arrivalTerminal = obj.getString("ArrivalTerminal");
				info.creatorCode = obj.getString("CreatorCode");
				info.departureDate = obj.getString("DepartureDate");
				info.departureTerminal = obj.getString("DepartureTerminal");
				info.estimatedRunwayArrivalDate = obj.getString("EstimatedRunwayArrivalDate");
				info.estimatedRunwayDepartureDate = obj.getString("EstimatedRunwayDepartureDate");
				info.flightHistoryId = obj.getString("FlightHistoryId");
				info.flightNumber = obj.getString("FlightNumber");
				info.publishedArrivalDate = obj.getString("PublishedArrivalDate");
				info.publishedDepartureDate = obj.getString("PublishedDepartureDate");
				info.scheduledAirTime = obj.getString("ScheduledAirTime");
				info.scheduledAircraftType = obj.getString("ScheduledAircraftType");
				info.scheduledBlockTime = obj.getString("ScheduledBlockTime");
				info.scheduledGateArrivalDate = obj.getString("ScheduledGateArrivalDate");
				info.scheduledGateDepartureDate = obj.getString("ScheduledGateDepartureDate");
				info.scheduledRunwayArrivalDate = obj.getString("ScheduledRunwayArrivalDate");
				info.scheduledRunwayDepartureDate = obj.getString("ScheduledRunwayDepartureDate");
				info.status = obj.getString("Status");
				info.statusCode = obj.getString("StatusCode");
				// On Android's org.json, getString returns the nested object as its JSON text,
				// which the nested parser then parses again.
				info.airlineinfo = FlightHistoryAirlineInfo.parseJson(obj.getString("airlineinfo"));
				info.origininfo = FlightHistoryOriginInfo.parseJson(obj.getString("origininfo"));
				info.destinationinfo = FlightHistoryDestinationInfo.parseJson(obj.getString("destinationinfo"));
				
				// A record is added only after all its fields have parsed, so a failing record
				// never appears half-filled in the list.
				list.add(info);
			}
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<FlightHistoryInfo> CREATOR = 
			new Parcelable.Creator<FlightHistoryInfo>() {
				public FlightHistoryInfo createFromParcel( Parcel in ) {
					return new FlightHistoryInfo( in );
				}
				public FlightHistoryInfo[] newArray( int size ) {
					return new FlightHistoryInfo[size];
				}
			};
			
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	/**
	 * Must mirror writeToParcel step for step. Reading out of order shifts every later value into
	 * the wrong field.
	 */
	public FlightHistoryInfo( Parcel in ) {
		// The array length must equal the length that was written, which is one, or
		// readBooleanArray fails.
		boolean[] booleanVals = new boolean[1];
		in.readBooleanArray( booleanVals );
		
		isDummy = booleanVals[0];
		
		departureAirportTimeZoneOffset = in.readString();
		arrivalAirportTimeZoneOffset = in.readString();
		arrivalDate = in.readString();
		arrivalTerminal = in.readString();
		creatorCode = in.readString();
		departureDate = in.readString();
		departureTerminal = in.readString();
		estimatedRunwayArrivalDate = in.readString();
		estimatedRunwayDepartureDate = in.readString();
		flightHistoryId = in.readString();
		flightNumber = in.readString();
		publishedArrivalDate = in.readString();
		publishedDepartureDate = in.readString();
		scheduledAirTime = in.readString();
		scheduledAircraftType = in.readString();
		scheduledBlockTime = in.readString();
		scheduledGateArrivalDate = in.readString();
		scheduledGateDepartureDate = in.readString();
		scheduledRunwayArrivalDate = in.readString();
		scheduledRunwayDepartureDate = in.readString();
		status = in.readString();
		statusCode = in.readString();
		// The casts hold only if the same object types were written in these positions by
		// writeToParcel.
		airlineinfo = (FlightHistoryAirlineInfo) in.readSerializable();
		origininfo = (FlightHistoryOriginInfo) in.readSerializable();
		destinationinfo = (FlightHistoryDestinationInfo) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// Written first because the Parcel constructor reads the flag before any string.
		dest.writeBooleanArray( new boolean[] { isDummy } );
		
		dest.writeString( departureAirportTimeZoneOffset );
		dest.writeString( arrivalAirportTimeZoneOffset );
		dest.writeString( arrivalDate );
		dest.writeString( arrivalTerminal );
		dest.writeString( creatorCode );
		dest.writeString( departureDate );
		dest.writeString( departureTerminal );
		dest.writeString( estimatedRunwayArrivalDate );
		dest.writeString( estimatedRunwayDepartureDate );
		dest.writeString( flightHistoryId );
		dest.writeString( flightNumber );
		dest.writeString( publishedArrivalDate );
		dest.writeString( publishedDepartureDate );
		dest.writeString( scheduledAirTime );
		dest.writeString( scheduledAircraftType );
		dest.writeString( scheduledBlockTime );
		dest.writeString( scheduledGateArrivalDate );
		dest.writeString( scheduledGateDepartureDate );
		dest.writeString( scheduledRunwayArrivalDate );
		dest.writeString( scheduledRunwayDepartureDate );
		dest.writeString( status );
		dest.writeString( statusCode );
		// writeSerializable requires these nested types to be Serializable, and each one's object
		// graph is serialized into the parcel.
		dest.writeSerializable( airlineinfo );
		dest.writeSerializable( origininfo );
		dest.writeSerializable( destinationinfo );
	}
}
