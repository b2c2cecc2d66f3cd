/*
 * Relative web service paths, most made of an .asmx service name and a method on it, grouped by
 * hotel feature. Several constants hold identical strings, so two features can reach the same
 * server method. Editing one constant changes only that feature's route and leaves its twins on
 * the old path. Because method names such as getItemsByMenu and getOptionSets recur across
 * services, the service segment is what tells those routes apart.
 */
package com.tornelia.icedroidplus.core.constants;

public class Endpoints {
	/**
	 * Unlike the rest, these two have no .asmx service segment, only an "api/" prefix.
	 */
	public static final String REGISTER_ROUTE = "api/register";
	public static final String UNREGISTER_ROUTE = "api/unregister";
	
	/**
	 * VERSION_CHECK lives on IceService, the same service as the push and premium menu paths
	 * further down.
	 */
	public static final String VERSION_CHECK = "IceService.asmx/CheckDeviceVersion";
	public static final String ICE_DESCRIPTIONS = "WSSystemFunction.asmx/GetIceDescriptions";
	public static final String HOTEL_INFO = "WSGuestService.asmx/getHotelInfo";
	public static final String LANGUAGES = "WSSystemFunction.asmx/getLanguages";
	public static final String WEATHER = "WSSystemFunction.asmx/getWeather";
	
	
	/**
	 * USER, USER_MESSAGES and ACCESS_CODE all call WSGuestUser; ACCESS_CODE holds exactly the same
	 * path as GUEST_ACCESS_CODE at the end.
	 */
	public static final String USER = "WSGuestUser.asmx/getUser";
	public static final String USER_MESSAGES = "WSGuestUser.asmx/getUserMessages";
	public static final String ACCESS_CODE = "WSGuestUser.asmx/getAccess";

	/**
	 * Main menus come from WSSystemFunction, not from a guest or menu-specific service.
	 */
	public static final String MAIN_MENU = "WSSystemFunction.asmx/getUserMainMenus";

	/**
	 * REQUEST_* constants pair by suffix with the SAVE_REQUEST_* constants below; room cleaning
	 * and turn-down both load through getHKSectionInfo.
	 */
	public static final String REQUEST_INFO = "WSMyAccount.asmx/GetMyAccountOrderHistory";
	public static final String REQUEST_ROOM_CLEANING = "WSHouseKeeping.asmx/getHKSectionInfo";
	public static final String REQUEST_TURN_DOWN = "WSHouseKeeping.asmx/getHKSectionInfo";
	public static final String REQUEST_ENGINEERING = "WSHouseKeeping.asmx/getEngineeringInfo";
	/**
	 * Valet's custom request uses getCustomInfo on WSValetParking, while check-in and custom
	 * concierge share getCustomInfo on WSGuestService.
	 */
	public static final String REQUEST_CUSTOM_VALET = "WSValetParking.asmx/getCustomInfo";
	public static final String REQUEST_VALET_PARKING = "WSValetParking.asmx/getValetParkingInfo";
	public static final String REQUEST_WAKE_UP_CALL = "WSWakeupService.asmx/getWakeupInfo";
	public static final String REQUEST_CHECK_IN = "WSGuestService.asmx/getCustomInfo";
	public static final String REQUEST_CUSTOM_CONCIERGE = "WSGuestService.asmx/getCustomInfo";
	public static final String REQUEST_CONCIERGE = "WSGuestService.asmx/getConciergeInfo";
	public static final String REQUEST_EXPRESS_CHECKOUT = "";
	public static final String REQUEST_RESTAURANT_RESERVATIONS = "";
	public static final String REQUEST_GOLF = "";
	public static final String REQUEST_PERSONAL_TRAINER = "";
	/**
	 * All five transport kinds load through the one getTransportationDetail path but each saves
	 * through its own method below.
	 */
	public static final String REQUEST_AIRPORT_SHUTTLE = "WSTransportationService.asmx/getTransportationDetail";
	public static final String REQUEST_RENTAL_CAR = "WSTransportationService.asmx/getTransportationDetail";
	public static final String REQUEST_RAILWAY = "WSTransportationService.asmx/getTransportationDetail";
	public static final String REQUEST_TAXI = "WSTransportationService.asmx/getTransportationDetail";
	public static final String REQUEST_LUXURY_TRANSPORTATION = "WSTransportationService.asmx/getTransportationDetail";
	

	/**
	 * Room cleaning and turn-down save through the same SaveCleaningRequest method, just as
	 * check-in and custom concierge share SaveCustomRequest.
	 */
	public static final String SAVE_REQUEST_ROOM_CLEANING = "WSHouseKeeping.asmx/SaveCleaningRequest";
	public static final String SAVE_REQUEST_TURN_DOWN = "WSHouseKeeping.asmx/SaveCleaningRequest";
	public static final String SAVE_REQUEST_ENGINEERING = "WSHouseKeeping.asmx/SaveEngineeringRequest";
	public static final String SAVE_REQUEST_CUSTOM_VALET = "WSValetParking.asmx/SaveCustomRequest";
	public static final String SAVE_REQUEST_VALET_PARKING = "WSValetParking.asmx/SaveParkingRequest";
	public static final String SAVE_REQUEST_WAKE_UP_CALL = "WSWakeupService.asmx/SaveWakeupRequest";
	public static final String SAVE_REQUEST_CHECK_IN = "WSGuestService.asmx/SaveCustomRequest";
	public static final String SAVE_REQUEST_CUSTOM_CONCIERGE = "WSGuestService.asmx/SaveCustomRequest";
	public static final String SAVE_REQUEST_CONCIERGE = "WSGuestService.asmx/SaveConciergeRequest";
	/**
	 * These four saves go to different services: express checkout to WSMyAccount, restaurant
	 * reservations to WSDiningService, golf and personal trainer to WSGuestService.
	 */
	public static final String SAVE_REQUEST_EXPRESS_CHECKOUT = "WSMyAccount.asmx/SaveCheckoutRequest";
	public static final String SAVE_REQUEST_RESTAURANT_RESERVATIONS = "WSDiningService.asmx/SaveRestaurantRequest";
	public static final String SAVE_REQUEST_GOLF = "WSGuestService.asmx/SaveGolfRequest";
	public static final String SAVE_REQUEST_PERSONAL_TRAINER = "WSGuestService.asmx/SavePersonalTrainerRequest";
	public static final String SAVE_REQUEST_AIRPORT_SHUTTLE = "WSTransportationService.asmx/SaveAirShuttleRequest";
	public static final String SAVE_REQUEST_RENTAL_CAR = "WSTransportationService.asmx/SaveRentCarRequest";
	public static final String SAVE_REQUEST_RAILWAY = "WSTransportationService.asmx/SaveRailwayRequest";
	public static final String SAVE_REQUEST_TAXI = "WSTransportationService.asmx/SaveTaxiRequest";
	public static final String SAVE_REQUEST_LUXURY_TRANSPORTATION = "WSTransportationService.asmx/SaveLuxuryRequest";

	/**
	 * Two distinct IceService methods: one for an on-property push device and one for registering
	 * a push device.
	 */
	public static final String PUSH_ON_PROPERTY = "IceService.asmx/OnPropertyICEPushDevice";
	public static final String PUSH_REGISTER ="IceService.asmx/RegisterICEPushDevice";

	public static final String PREMIUM_MENUS = "IceService.asmx/GetAllMenuCards";

	public static final String PURCHASE_PREMIUM = "WSGuestUser.asmx/GuestPurchasePremium";

	/**
	 * SMS providers are fetched from WSSystemFunction.
	 */
	public static final String PROVIDERS = "WSSystemFunction.asmx/getSMSProviders";


	/**
	 * Recreation follows the menu-then-section pairing also used by local attractions.
	 */
	public static final String RECREATION =  "WSGuestService.asmx/getUserRecreationMenus";
	public static final String RECREATION_SUBSECTION =  "WSGuestService.asmx/getRecreationSectionInfo";
	/**
	 * HOTEL_DATA calls getHotelInfo on WSSystemFunction, while HOTEL_INFO above calls a method of
	 * the same name on WSGuestService, so they are different routes.
	 */
	public static final String HOTEL_DATA =  "WSSystemFunction.asmx/getHotelInfo";
	/**
	 * RADIO names a JSON file path rather than an .asmx method.
	 */
	public static final String RADIO =  "radio/radio.json";
	/**
	 * Comment cards and post cards each pair a fetch path with a submit path.
	 */
	public static final String COMMENT_CARD_GET =  "WSMyAccount.asmx/getCommentCards";
	public static final String COMMENT_CARD_SUBMIT =  "WSMyAccount.asmx/SaveCommentCardRecorder";
	public static final String POST_CARD_GET =  "WSGuestService.asmx/GetPostCard";
	public static final String POST_CARD_SUBMIT =  "WSGuestService.asmx/SendPostcard";

	/**
	 * Ground transportation menus and air transportation info come from WSTransportationService,
	 * the same service as the transport request paths.
	 */
	public static final String GROUND_TRANSPORTATION =  "WSTransportationService.asmx/getUserTransportationMenus";
	public static final String AIR_TRANSPORTATION =  "WSTransportationService.asmx/getUserAirlineInfo";
	public static final String LINKS_MENU =  "WSPartners.asmx/getUserPartnerMenus";

	/**
	 * Daily events take three steps on WSDailyEvent: companies having events, a company's events
	 * by date, and floor plans.
	 */
	public static final String DAILY_EVENTS_COMPANIES =  "WSDailyEvent.asmx/getCompaniesHavingEvents";
	public static final String DAILY_EVENTS_EVENTS =  "WSDailyEvent.asmx/getCompanyEventsByDate";
	public static final String DAILY_EVENTS_FLOOR_PLANS =  "WSDailyEvent.asmx/getFloorPlanInfos";

	/**
	 * The custom store, spa, laundry valet and dining groups each offer menus, a store, items by
	 * menu, option sets and a save-order method on their own service.
	 */
	public static final String CUSTOM_MENUS =  "WSDynamicStore.asmx/GetAllCustomMenus";
	public static final String CUSTOM_OPTION_SETS =  "WSDynamicStore.asmx/getOptionSets";
	public static final String CUSTOM_SAVE_ORDER =  "WSDynamicStore.asmx/SaveStoreOrderMulOptionSet";
	public static final String CUSTOM_STORE =  "WSDynamicStore.asmx/getDynamicStoreInfo";
	public static final String CUSTOM_ITEMS_BY_MENU =  "WSDynamicStore.asmx/getItemsByMenu";

	public static final String SPA_MENUS =  "WSSpaService.asmx/GetAllSpaMenus";
	public static final String SPA_SAVE_ORDER =  "WSSpaService.asmx/SaveSpaOrderMulOptionSet";
	public static final String SPA_STORE =  "WSSpaService.asmx/getSpaStore";
	public static final String SPA_ITEMS_BY_MENU =  "WSSpaService.asmx/getItemsByMenu";
	/**
	 * Availability checking appears only in the spa group.
	 */
	public static final String SPA_AVAILABILITY =  "WSSpaService.asmx/CheckActivityAvailabilityInfo";
	public static final String SPA_ITEM_OPTION_SETS =  "WSSpaService.asmx/getOptionSets";

	public static final String LAUNDRY_VALET_MENUS =  "WSLaundryValetStore.asmx/GetAllLaundryValetStore";
	public static final String LAUNDRY_VALET_SAVE_ORDER =  "WSLaundryValetStore.asmx/SaveLaundryOrderMulOptionSet";
	public static final String LAUNDRY_VALET_STORE =  "WSLaundryValetStore.asmx/getLaundryValetStore";
	public static final String LAUNDRY_VALET_ITEMS_BY_MENU =  "WSLaundryValetStore.asmx/getItemsByMenu";
	public static final String LAUNDRY_VALET_OPTION_SETS =  "WSLaundryValetStore.asmx/getOptionSets";
	
	public static final String REQUEST_ITEMS =  "WSRequestItemStore.asmx/getRequestItems";
	public static final String REQUEST_ITEM_STORE =  "WSRequestItemStore.asmx/getRequestItemStore";
	public static final String REQUEST_ITEM_SAVE_ORDER =  "WSRequestItemStore.asmx/SaveRequestItemOrder";
	

	/**
	 * Dining adds paths for sections, categories, restaurant menus and upsell categories on top of
	 * the store pattern.
	 */
	public static final String DINING_SECTIONS =  "WSDiningService.asmx/getUserDiningSections";
	public static final String DINING_SUBSECTIONS =  "WSDiningService.asmx/GetDiningSections";
	public static final String DINING_ITEMS_BY_CATEGORY =  "WSDiningService.asmx/getItemsByCategory";
	public static final String DINING_RESTAURANT_MENUS =  "WSDiningService.asmx/getUserRestaurantMenus";
	public static final String DINING_UPSELL_CATEGORIES =  "WSDiningService.asmx/getUpSellCategoriesbyTime";
	public static final String DINING_MENUS =  "WSDiningService.asmx/GetAllDiningMenus";
	public static final String DINING_SAVE_ORDER =  "WSDiningService.asmx/SaveDiningOrder";
	public static final String DINING_STORE = "WSDiningService.asmx/getDiningStore";
	public static final String DINING_ITEMS_BY_MENU =  "WSDiningService.asmx/getItemsByMenu";
	public static final String DINING_ITEM_OPTION_SETS =  "WSDiningService.asmx/getOptionSets";
	
	/**
	 * The restaurant subsection is looked up by id on the dining service.
	 */
	public static final String RESTAURANT_SUBSECTION = "WSDiningService.asmx/getRestaurantById";
	public static final String HOUSEKEEPING = "WSHouseKeeping.asmx/getUserTopMenus";
	
	public static final String LOCAL_ATTRACTIONS = "WSGuestService.asmx/getUserLAMenus";
	public static final String LOCAL_ATTRACTIONS_SUBSECTION = "WSGuestService.asmx/getLASectionInfo";
	public static final String MAP_DIRECTION_INFO = "WSGuestService.asmx/getMapDirectionInfo";
	public static final String TRANSPORTATION_SUBSECTIONS = "WSTransportationService.asmx/GetTransportationSections";
	/**
	 * GUEST_BY_GNR calls getUserAccess, a different method from the getAccess used by ACCESS_CODE.
	 */
	public static final String GUEST_BY_GNR = "WSGuestUser.asmx/getUserAccess";
	
	/**
	 * Mobile key info has its own MobileKeyService, separate from the guest services.
	 */
	public static final String MOBILEKEY_INFO = "MobileKeyService.asmx/GetMobileKeyInfo";
	
	public static final String GET_SID_INFO = "WSGuestUser.asmx/getSidInfo";
	
	/**
	 * Unlike the other paths, this one starts with a slash and names no .asmx service.
	 */
	public static final String  EDISON_REGISTRATION = "/auth_requests"; 
    
	/**
	 * GUEST_ACCESS_NAME uses getAccessLastName, while GUEST_ACCESS_CODE repeats ACCESS_CODE's path
	 * exactly.
	 */
	public static final String GUEST_ACCESS_NAME = "WSGuestUser.asmx/getAccessLastName";
    public static final String GUEST_ACCESS_CODE = "WSGuestUser.asmx/getAccess";

}
