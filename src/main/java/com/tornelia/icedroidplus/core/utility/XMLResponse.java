/*
 * SAX handler for small service replies. startElement turns on a flag naming the open element and
 * endElement turns it off. characters routes each text chunk by those flags into the status,
 * message and reservation-id fields. Text equal to true or false, in any case, sets result
 * wherever it appears. getResult is the only accessor, read after parsing ends.
 */
package com.tornelia.icedroidplus.core.utility;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLResponse extends DefaultHandler{

    public static final String TAG = "XMLResponse";

    /**
     * Stays false unless some text reads "true", ignoring case.
     */
    private boolean result;

    private boolean versionCheck_statusResponse;
    private String  versionCheck_status = "";
    private boolean versionCheck_messageResponse;
    private String  versionCheck_message = "";
    
    private boolean restReser_messageResponse;
    private String  restReser_message = "";
    private boolean restReser_success;
    private boolean restReser_successResponse;
    private boolean restReser_restIDResponse;
    private String  restReser_restID = "";

    @Override
    public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
        IceLogger.d(TAG, "<" + localName + ">" );

        // Elements named "boolean" set no flag. Their true or false text is still picked up by the
        // first checks in characters.
        if (!localName.equalsIgnoreCase("boolean")) {
            if (localName.equalsIgnoreCase("Success")) {
                this.restReser_successResponse = true;
            } else if (localName.equalsIgnoreCase("Message")) {
                this.versionCheck_messageResponse = true;
                this.restReser_messageResponse = true;
            } else if (localName.equalsIgnoreCase("ReservationId")) {
                this.restReser_restIDResponse = true;
            } else if (localName.equalsIgnoreCase("Status")) {
                this.versionCheck_statusResponse = true;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
        // Logs the closing name with the same "<name>" form used for opening tags.
        IceLogger.d(TAG, "<" + localName + ">" );

        if (!localName.equalsIgnoreCase("boolean")) {
            if (localName.equalsIgnoreCase("Success")) {
                this.restReser_successResponse = false;
            } else if (localName.equalsIgnoreCase("Message")) {
                this.versionCheck_messageResponse = false;
                this.restReser_messageResponse = false;
            } else if (localName.equalsIgnoreCase("ReservationId")) {
                this.restReser_restIDResponse = false;
            } else if (localName.equalsIgnoreCase("Status")) {
                this.versionCheck_statusResponse = false;
            }
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // The true/false checks come before any flag, so a Message element whose text is "TRUE"
        // sets result instead of being stored as the message.
        String chars = new String(ch, start, length);
        IceLogger.d(TAG, "Found Char" + chars);

        // Text of "true" or "false" sets the result wherever it appears. Any other non-blank text
        // outside a flagged element resets result to false; whitespace between tags is ignored.
        if(chars.equalsIgnoreCase("true")){
            result = true;
            restReser_success = true;
        }else if(chars.equalsIgnoreCase("false")){
            result = false;
            restReser_success = false;
        }else if (this.restReser_messageResponse){
            restReser_message = chars;
        }else if (this.restReser_restIDResponse){
            restReser_restID = chars;
        }else if (this.versionCheck_statusResponse){
            versionCheck_status = chars;
        }else if (this.versionCheck_messageResponse){
            versionCheck_message = chars;
        }else if (chars.trim().length() > 0){
            result = false;
        }

    }

    /**
     * Meaningful only after the parser has delivered the whole document to this handler.
     */
    public boolean getResult() {
        return this.result;
    }
}
