/*
 * Lists each guest request kind with two labels, a pull path and a submit path (both relative
 * service paths), and eight flags for which inputs its form shows. Screens resolve a kind from its
 * function label with fromFunctionString. The flag getters then tell them which fields to display.
 * Several kinds share paths: five transportation kinds pull from getTransportationDetail, and
 * ROOM_CLEANING and TURN_DOWN submit to the same cleaning request.
 */
package com.tornelia.icedroidplus.core.enums;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

public enum RequestType {
	/**
	 * Columns in constructor order: name, function, pull path, submit path, then dateTime,
	 * optionList, persons, phoneNumber, smsNumber, comment, ticketNumber, fromTo. Example:
	 * AIRPORT_SHUTTLE shows only date/time and SMS. An empty pull path, as for GOLF, means no info
	 * is pulled for that kind.
	 */
	AIRPORT_SHUTTLE					("Airport Shuttle",								"Airport Shuttle",			"WSTransportationService.asmx/getTransportationDetail",	"WSTransportationService.asmx/SaveAirShuttleRequest",	true, false, false, false, true, false, false, false),
	EXPRESS_CHECKOUT				("",											"",							"",														"WSMyAccount.asmx/SaveCheckoutRequest",					false, false, false,	false, false, false, false, false),
	MISCELLANEOUS					("Custom Miscellaneous",  				 	    "Custom Miscellaneous",     "WSGuestService.asmx/getCustomInfo",					"WSGuestService.asmx/SaveCustomRequest",				false, false, false,	true, true, true, false, false),
	CONCIERGE						("Concierge",									"Concierge",		 		"WSGuestService.asmx/getConciergeInfo",					"WSGuestService.asmx/SaveConciergeRequest",				false, true, false,		true, true, true, false, false),
	CUSTOM_CONCIERGE				("Custom Concierge",							"Custom Concierge",			"WSGuestService.asmx/getCustomInfo",					"WSGuestService.asmx/SaveCustomRequest",				false, true, false,		true, true, true, false, false),
	CUSTOM_VALET 					("Custom Valet",								"Custom Valet",				"WSValetParking.asmx/getCustomInfo",					"WSValetParking.asmx/SaveCustomRequest",				true, false, false,		false, true, false, true, false),
	ENGINEERING						("Engineering",									"Engineering",				"WSHouseKeeping.asmx/getEngineeringInfo",				"WSHouseKeeping.asmx/SaveEngineeringRequest",			true, true, false,		false, true, true, false, false),
	GOLF							("Golf",										"Golf",				 		"",														"WSGuestService.asmx/SaveGolfRequest",					true, false, true,		true, true, false, false, false),
	LUXURY_TRANSPORTATION			("Luxury Transportation",						"Luxury",					"WSTransportationService.asmx/getTransportationDetail",	"WSTransportationService.asmx/SaveLuxuryRequest",		true, false, false,		false, true, false, false, true),
	PERSONAL_TRAINER				("Personal Trainer",							"Personal Trainer",			"",														"WSGuestService.asmx/SavePersonalTrainerRequest",		true, false, false,		true, true, false, false, false),
	RAILWAY							("Railway",										"Railway",					"WSTransportationService.asmx/getTransportationDetail",	"WSTransportationService.asmx/SaveRailwayRequest",		true, false, true,		true, true, false, false, true),
	RENTAL_CAR						("Rental Car",									"Rent A Car",				"WSTransportationService.asmx/getTransportationDetail",	"WSTransportationService.asmx/SaveRentCarRequest",		true, false, false,		false, true, false, false, false),
	RESTAURANT_RESERVATIONS			("Restaurant Reservations",						"Restaurant Reservations",	"",														"WSDiningService.asmx/SaveRestaurantRequest",			true, false, true,		false, true, false, false, false),
	ROOM_CLEANING					("Room Cleaning",								"Cleaning",					"WSHouseKeeping.asmx/getHKSectionInfo",					"WSHouseKeeping.asmx/SaveCleaningRequest",				true, false, false,		false, true, false, false, false),
	TAXI							("Taxi",										"Taxi",						"WSTransportationService.asmx/getTransportationDetail",	"WSTransportationService.asmx/SaveTaxiRequest",			true, false, false,		false, true, false, false, true),
	TURN_DOWN						("Turn Down",									"Turn Down Service",		"WSHouseKeeping.asmx/getHKSectionInfo",					"WSHouseKeeping.asmx/SaveCleaningRequest",				true, false, false,		false, true, false, false, false),
	VALET_PARKING					("Valet Parking",								"Valet Parking",			"WSValetParking.asmx/getValetParkingInfo",				"WSValetParking.asmx/SaveParkingRequest",				true, false, false,		false, true, false, true, false),
	WAKE_UP_CALL					("Wake Up Call",								"Wake Up Call",				"WSWakeupService.asmx/getWakeupInfo",					"WSWakeupService.asmx/SaveWakeupRequest",				true, true, false,		false, true, false, false, false),
	;

	private String name;
	/**
	 * Lookup key for fromFunctionString; it can differ from name, for example "Cleaning" for
	 * ROOM_CLEANING and "Rent A Car" for RENTAL_CAR.
	 */
	private String function;
	private String pullUrl;
	private String submitUrl;
	/**
	 * Each of the eight flags is returned as is by its isXVisible getter, except smsNumber, which
	 * is also gated by a global setting.
	 */
	private boolean dateTime;
	private boolean optionList;
	private boolean persons;
	private boolean phoneNumber;
	private boolean smsNumber;
	private boolean comment;
	private boolean ticketNumber;
	private boolean fromTo;
	
	private RequestType(String name, String function, String pullUrl, String submitUrl, boolean dateTime, boolean optionList, boolean persons, boolean phoneNumber, boolean smsNumber, boolean comment, boolean ticketNumber, boolean fromTo) {
		this.name = name;
		this.function = function;
		this.pullUrl = pullUrl;
		this.submitUrl = submitUrl;
		this.dateTime = dateTime;
		this.optionList = optionList;
		this.persons = persons;
		this.phoneNumber = phoneNumber;
		this.smsNumber = smsNumber;
		this.comment = comment;
		this.ticketNumber = ticketNumber;
		this.fromTo = fromTo;
	}
	
	public String getName() {
		return name;
	}

	public String getFunction() {
		return function;
	}

	public String getPullUrl() {
		return pullUrl;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public boolean isDateTimeVisible() {
		return dateTime;
	}

	public boolean isOptionListVisible() {
		return optionList;
	}

	public boolean isPersonsVisible() {
		return persons;
	}

	public boolean isPhoneNumberVisible() {
		return phoneNumber;
	}

	/**
	 * Also needs the global useSMSNotification setting, read on every call. If that setting is
	 * off, the SMS field is hidden even for kinds like TAXI that enable it.
	 */
	public boolean isSmsNumberVisible() {
		return (smsNumber && GlobalSettings.getInstance().useSMSNotification);
	}

	public boolean isCommentVisible() {
		return comment;
	}

	public boolean isTicketNumberVisible() {
		return ticketNumber;
	}

	public boolean isFromToVisible() {
		return fromTo;
	}

	/**
	 * Matches the function column case-insensitively, not name, and returns the first match in
	 * declaration order. Example: "luxury" gives LUXURY_TRANSPORTATION, while "Luxury
	 * Transportation" matches no function and gives null, as does a null argument.
	 */
	public static RequestType fromFunctionString(String function) {
		if (function != null) {
			for (RequestType iterator : RequestType.values()) {
				if (function.equalsIgnoreCase(iterator.getFunction()))
					return iterator;
			}
		}
		return null;
	}
	
}
