package com.tornelia.icedroidplus.core.utility.json;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 ** Converts an XML text into a JSONObject.
 */
public class XML {

    /**
     ** Convert an XML text into a JSONObject. Each element becomes a key named after the element
     ** (namespace prefixes dropped). An element with neither attributes nor child elements
     ** becomes its trimmed text; any other element becomes a nested JSONObject holding its
     ** attributes and child elements, plus its text under "content" if it has any. Elements of
     ** the same name under one parent are collected into a JSONArray. All values stay strings.
     ** <br>
     ** <code>&lt;GuestUserInfo&gt;&lt;RoomNo&gt;101&lt;/RoomNo&gt;&lt;/GuestUserInfo&gt;</code>
     ** gives <code>{"GuestUserInfo":{"RoomNo":"101"}}</code>.
     ** @param string The XML text.
     ** @return A JSONObject with one key per top-level element.
     ** @throws JSONException If the text is not well-formed XML.
     */
    public static JSONObject toJSONObject(String string)
    {
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            // Namespace aware, so getName gives the local name without its prefix.
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(string));

            org.json.JSONObject root = new org.json.JSONObject();

            int eventType = parser.getEventType();
            // readElement consumes each element with everything inside it, so this loop sees only
            // top-level START_TAGs.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // accumulate turns a repeated name into a JSONArray of its values.
                    root.accumulate(parser.getName(), readElement(parser));
                }
                eventType = parser.next();
            }

            return new JSONObject(root);
        } catch (XmlPullParserException | IOException | org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     ** Reads the element the parser is on (a START_TAG) up to its END_TAG.
     ** @param parser The parser, positioned on the element's START_TAG.
     ** @return The element's text, or a org.json.JSONObject for an element with attributes or children.
     */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, org.json.JSONException
    {
        org.json.JSONObject element = new org.json.JSONObject();
        // Attributes go in first; a child element with the same name then joins the attribute
        // value in an array.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        StringBuilder text = new StringBuilder();

        // Stops at this element's own END_TAG, because each nested START_TAG is read through to
        // its END_TAG by the recursive call.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) {
                element.accumulate(parser.getName(), readElement(parser));
            } else if (eventType == XmlPullParser.TEXT) {
                // Text on both sides of child elements is joined: a<b/>c gives content "ac".
                text.append(parser.getText());
            }
            eventType = parser.next();
        }

        String content = text.toString().trim();
        if (element.length() == 0) {
            // <Room/> gives ""; <Room no="1">x</Room> gives {"no":"1","content":"x"}.
            return content;
        }
        if (content.length() > 0) {
            element.put("content", content);
        }
        return element;
    }
}
