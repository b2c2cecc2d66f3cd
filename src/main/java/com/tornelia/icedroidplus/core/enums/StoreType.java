/*
 * Holds seven relative service paths for each kind of store: store info, menus, items, option
 * sets, upsell categories, items by category, and order saving. Only DINING has the two category
 * paths, and REQUEST_ITEM also lacks the menus and option-set paths; an empty string marks each
 * gap. getConfirmation picks a confirmation text for the constant from the IceDescriptions
 * "stores" group.
 */
package com.tornelia.icedroidplus.core.enums;

import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public enum StoreType {
	/**
	 * Columns follow constructor order. A gap reads back as "" rather than null, so callers must
	 * test for emptiness; SPA's categories path is one example.
	 */
	DINING				("WSDiningService.asmx/getDiningStore",			"WSDiningService.asmx/GetAllDiningMenus",							"WSDiningService.asmx/getItemsByMenu", 								"WSDiningService.asmx/getOptionSets","WSDiningService.asmx/getUpSellCategoriesbyTime","WSDiningService.asmx/getItemsByCategory","WSDiningService.asmx/SaveDiningOrder"),
	SPA					("WSSpaService.asmx/getSpaStore",				"WSSpaService.asmx/GetAllSpaMenus",									"WSSpaService.asmx/getItemsByMenu", 									"WSSpaService.asmx/getOptionSets","","","WSSpaService.asmx/SaveSpaOrderMulOptionSet"),
	REQUEST_ITEM		("WSRequestItemStore.asmx/getRequestItemStore",	"",																	"WSRequestItemStore.asmx/getRequestItems", 							"","","","WSRequestItemStore.asmx/SaveRequestItemOrder"),
	LAUNDRY_VALET		("WSLaundryValetStore.asmx/getLaundryValetStore","WSLaundryValetStore.asmx/GetAllLaundryValetStore",				"WSLaundryValetStore.asmx/getItemsByMenu",								"WSLaundryValetStore.asmx/getOptionSets","","","WSLaundryValetStore.asmx/SaveLaundryOrderMulOptionSet"),
	CUSTOM				("WSDynamicStore.asmx/getDynamicStoreInfo",		"WSDynamicStore.asmx/GetAllCustomMenus",							"WSDynamicStore.asmx/getItemsByMenu",									"WSDynamicStore.asmx/getOptionSets","","","WSDynamicStore.asmx/SaveStoreOrderMulOptionSet"),
	;

	private String storeUrl;
	private String storeMenusUrl;
	private String storeItemsUrl;
	private String storeOptionSetsUrl;
	private String storeCategoriesUrl;
	private String storeItemsByCategoryUrl;
	private String storeSaveOrder;
	
	private StoreType(String storeUrl, String storeMenusUrl, String storeItemsUrl, String storeOptionSetsUrl, String storeCategoriesUrl, String storeItemsByCategoryUrl, String storeSaveOrder) {
		this.storeUrl = storeUrl;
		this.storeMenusUrl = storeMenusUrl;
		this.storeItemsUrl = storeItemsUrl;
		this.storeOptionSetsUrl = storeOptionSetsUrl;
		this.storeCategoriesUrl = storeCategoriesUrl;
		this.storeItemsByCategoryUrl = storeItemsByCategoryUrl;
		this.storeSaveOrder = storeSaveOrder;
	}
	
	public String getStoreUrl() {
		return storeUrl;
	}
	
	public String getStoreMenusUrl() {
		return storeMenusUrl;
	}
	public String getStoreItemsUrl() {
		return storeItemsUrl;
	}
	public String getStoreOptionSetsUrl() {
		return storeOptionSetsUrl;
	}
	public String getStoreCategoriesUrl() {
		return storeCategoriesUrl;
	}
	public String getStoreItemsByCategoryUrl() {
		return storeItemsByCategoryUrl;
	}
	public String getStoreSaveOrder() {
		return storeSaveOrder;
	}
	
	/**
	 * Each of the five constants has its own key, for example "laundryValetConfirmation" for
	 * LAUNDRY_VALET; the final null is returned only for a constant with no branch here.
	 */
	public String getConfirmation() {
		if (this.equals(DINING)) {
			return IceDescriptions.get("stores", "diningConfirmation");
		} else if (this.equals(SPA)) {
			return IceDescriptions.get("stores", "spaConfirmation");
		} else if (this.equals(REQUEST_ITEM)) {
			return IceDescriptions.get("stores", "requestItemConfirmation");
		} else if (this.equals(LAUNDRY_VALET)) {
			return IceDescriptions.get("stores", "laundryValetConfirmation");
		} else if (this.equals(CUSTOM)) {
			return IceDescriptions.get("stores", "customConfirmation");
		}
		
		return null;
	}
	
}
