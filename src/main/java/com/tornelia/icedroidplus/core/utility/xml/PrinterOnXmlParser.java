package com.tornelia.icedroidplus.core.utility.xml;

import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses XML responses returned by the PrinterOn API.
 */
public class PrinterOnXmlParser {

	private static final String TAG = "PrinterOnXmlParser";
	
	/**
	 * Parses an XML response returned by the PrinterOn DirSearch API call.
	 * 
	 * @param xmlString
	 * 		The XML response to parse.
	 * 
	 * @return
	 * 		A list of PrinterOnInfo objects or an empty list if an error occurred.
	 */
	public static List<PrinterOnInfo> parseDirSearchXmlResponse(String xmlString) {
		// The result is never null: it is either the parsed list or an empty list after any
		// exception.
		List<PrinterOnInfo> response = null;
		
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser();
			
			// With a null encoding the pull parser detects the encoding from the document. A null
			// xmlString throws here and ends in the empty-list branch.
			InputStream in = new ByteArrayInputStream(xmlString.getBytes());
			parser.setInput(in, null);
			response = readPrinterList(parser);
		}
		catch (Exception e) {
			e.printStackTrace();
			IceLogger.e(TAG, "An error occured while parsing the PrinterOn directory search response");
			response = new ArrayList<PrinterOnInfo>();
		}
		
		return response;
	}

	/**
	 * Parses an XML response returned by the PrinterOn DocProcess API call.
	 * 
	 * @param xmlString
	 * 		The XML response to parse.
	 * 
	 * @return
	 * 		True if the job was successfully processed, false otherwise.
	 */
	public static boolean isDocProcessSuccessful(String xmlString) {
		boolean result = false;
		
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser();
			
			InputStream in = new ByteArrayInputStream(xmlString.getBytes());
			parser.setInput(in, null);
			result = checkDocProcessErrorCodeSuccess(parser);
		}
		catch (Exception e) {
			e.printStackTrace();
			IceLogger.e(TAG, "An error occured while parsing the PrinterOn DocProcess response");
			// Any failure, including a null or malformed response, counts as not successful.
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Checks the error code from the DocProcess response for success (0 = success).
	 * 
	 * @param parser
	 * 		The XML parser with the DocProcess response.
	 * 
	 * @return
	 * 		True if error code was 0, false otherwise.
	 */
	private static boolean checkDocProcessErrorCodeSuccess(XmlPullParser parser) throws XmlPullParserException, IOException {
		// If no returnCode element exists, this stays empty and the result is false.
		String errorCode = "";
		
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Only the first returnCode is read. It must be exactly "0", so "00" or " 0" fail.
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("returnCode")) {
				errorCode = readText(parser);
				break;
			}
			
			eventType = parser.next();
		}
		
		return errorCode.equals("0");
	}
	
	/**
	 * Reads a list of printers from the directory search XML response.
	 * 
	 * @param parser
	 * 		The XML parser with the directory search response.
	 * 
	 * @return
	 * 		The list of printers.
	 */
	private static List<PrinterOnInfo> readPrinterList(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<PrinterOnInfo> printerInfos = new ArrayList<PrinterOnInfo>();
		
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Because the parser is namespace-aware, getName is the local name. printer elements
			// match at any depth.
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("printer")) {
				// readPrinter leaves the parser on this printer's END_TAG, so the next() below
				// moves past it.
				printerInfos.add(readPrinter(parser));
			}
			
			eventType = parser.next();
		}
		
		return printerInfos;
	}
	
	/**
	 * Reads a single printer from the directory search XML response.
	 * 
	 * @param parser
	 * 		The XML parser with the directory search response.
	 * 
	 * @return
	 * 		A single PrinterOnInfo object.
	 */
	private static PrinterOnInfo readPrinter(XmlPullParser parser) throws XmlPullParserException, IOException {
		PrinterOnInfo newPrinterInfo = new PrinterOnInfo();
		// This must be read while still on the printer START_TAG. An absent attribute gives null.
		newPrinterInfo.printerId = parser.getAttributeValue(null, "printerID");
		
		int eventType = parser.getEventType();
		
		// The loop starts on the printer START_TAG itself and stops at its matching END_TAG or at
		// the end of the document.
		while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getName().equals("printer"))) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("orgName")) {
					newPrinterInfo.organizationName = readText(parser);
				}
				else if (parser.getName().equals("model")) {
					newPrinterInfo.printerModel = readText(parser);
				}
				else if (parser.getName().equals("addrLine1")) {
					newPrinterInfo.address = readText(parser);
				}
				else if (parser.getName().equals("addrLine2")) {
					// The lines are joined with no separator. For example, "1 Main St" and "Suite
					// 2" give "1 Main StSuite 2".
					newPrinterInfo.address += readText(parser);
				}
			}
			
			eventType = parser.next();
		}
		
		return newPrinterInfo;
	}
	
	/**
	 * Reads node text from the XML parser.
	 * 
	 * @param parser
	 * 		The XML parser with the response.
	 * 
	 * @return
	 * 		The text for the current node.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		
		// The parser always ends on the element's END_TAG. An empty element returns "" without
		// moving further. nextTag throws if text is followed by anything but whitespace and an end
		// tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		
		return result;
	}
}
