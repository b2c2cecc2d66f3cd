/*
 * Builds a request body by collecting complete element strings in call order and wrapping them in
 * a single ResRequest root when toString is called. Only addField encodes text; tags go in
 * unchanged. The builder does not check that nested open and close calls are balanced. Each method
 * returns the builder so calls can be chained.
 */
package com.tornelia.icedroidplus.core.utility;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class XMLBuilder {
    public static final String TAG = "XMLBuilder";
    private static final String OPEN_LAB = "<";
    private static final String CLOSE_LAB = "</";
    private static final String RAB = ">";
    /**
     * Each entry is a finished fragment: a whole element, or a lone opening or closing tag.
     */
    private List<String> fields;

    /**
     * Tag names offered to callers; the builder itself never reads them.
     */
    public final static String PASSENGERS = "Passengers";
    public final static String ORIGIN = "PickUpAdd";
    public final static String DESTINATION = "Destination";
    public final static String ARRIVAL = "Arrival";
    public final static String DEPARTURE = "Departure";
    public final static String GUEST_ID = "GuestId";
    public final static String GUEST_NAME = "GuestName";
    public final static String PHONE = "Phone";
    public final static String SECOND_CALL = "IfSecondCall";
    public final static String SMS_PROVIDER = "SmsProvider";
    public final static String SMS_PHONE = "SmsPhone";
    public final static String SMS_REQUEST = "IfSmsRequest";
    public final static String ROOM_ID = "RoomID";
    public final static String REQ_TYPE = "RequestType";
    public final static String REQ_DATE_TIME = "RequestDateTime";
    public final static String MENU_ID ="MenuId";
    public static final String LANGUAGE_ID = "LanguageId";
    public static final String CONTACT = "Contact";
    public static final String PHONE_LN = "phoneLeftNumber";

    public final static String ITEM = "item";
    public static final String CLEANING_TIME = "cleaningTime";
    public static final String DESCRIPTION = "Description";
    public static final String TICKET = "Ticket";
    public static final String SNOOZE = "SnoozeTime";
    public static final String TOTAL = "Total";
    public static final String TAX = "Tax";
    public static final String SERVICE_CHARGE = "ServiceCharge";
    public static final String CHECKOUT_EMAIL = "CheckoutEmail";
    
    public static final String SYS_FUNC = "systemFunction";
    public static final String TYPE = "Type";
    


    public XMLBuilder() {
        this.fields = new ArrayList<String>();
    }

    /**
     * A null tag adds nothing. Content is HTML-encoded, so "a<b" becomes a&lt;b, and null content
     * produces an empty element such as <Tag></Tag>.
     */
    public XMLBuilder addField(String tag, String content) {
        if (tag != null) {
            String value = "";
            value += OPEN_LAB + tag + RAB;
            value += content != null ? TextUtils.htmlEncode(content): "";
            value += CLOSE_LAB + tag + RAB;

            fields.add(value);
        }

        return this;
    }
    
    /**
     * Adds only an opening tag. The caller must later call closeNestedField with the same tag,
     * after the child fields.
     */
    public XMLBuilder openNestedField(String tag) {
        if (tag != null) {
            String value = "";
            value += OPEN_LAB + tag + RAB;

            fields.add(value);
        }

        return this;
    }
    
    /**
     * A null tag adds nothing, just as with openNestedField.
     */
    public XMLBuilder closeNestedField(String tag) {
        if (tag != null) {
            String value = "";
            value += CLOSE_LAB + tag + RAB;

            fields.add(value);
        }

        return this;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder();
        xml.append("<ResRequest>");
        for (int index = 0; index < fields.size(); index++) {
            String data = "";
            data += fields.get(index);
            xml.append(data);
        }
        xml.append("</ResRequest>");


        return xml.toString();
    }
}
