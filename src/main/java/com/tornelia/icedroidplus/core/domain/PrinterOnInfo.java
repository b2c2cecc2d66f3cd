package com.tornelia.icedroidplus.core.domain;

/**
 * One printer from a PrinterOn directory search response.
 */
public class PrinterOnInfo {
	/**
	 * Plain holder; every field stays null until filled.
	 */
	public String printerId;
	public String organizationName;
	public String printerModel;
	public String address;
}
