package com.tornelia.icedroidplus.core.global.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSONBuilder class is used to construct a JSON string consisting of name/value pairs
 * and facilitates that process by automatically putting quotes around the field names and
 * values so they parse correctly by a ICS service.
 */
public class JSONBuilder {
    /**
     * Field names and values are kept in two parallel lists, so index i in each list forms one
     * pair. A repeated name is kept twice and printed twice.
     */
    public static final String TAG = "JSONBuilder";
    private static final String QUOTATION = "\"";
    private static final String COLON = ":";
    private static final String SEPARATOR = ", ";
    private List<String> fields;
    private List<Object> values;

    /**
     * Creates a new, empty JSONBuilder object.
     */
    public JSONBuilder() {
        fields = new ArrayList<String>();
        values = new ArrayList<Object>();
    }

    /**
     * Adds a field to the JSON object.  Fields with a null name are ignored, and null values
     * are stored as an empty String.
     *
     * @param fieldName The name of the field to add.
     * @param value     The value of the field being added.
     */
    public void addField(String fieldName, Object value) {
        if (fieldName != null) {
            fields.add(fieldName);
            // A null value is stored as "" and so is printed as a quoted empty string, never as
            // JSON null.
            values.add(value != null ? value : "");
        }
    }

    /**
     * Returns a string representation of the JSON object.
     *
     * @return A String containing the JSON representation of the object.
     */
    @Override
    public String toString() {
        // For example, addField("a", "x") followed by addField("b", 2) produces {"a":"x", "b":2}.
        // With no fields the result is {}.
        String result = "{";

        for (int i = 0; i < fields.size(); i++) {
            // Add a separator if appropriate.
            if (i > 0) {
                result += SEPARATOR;
            }

            // Add the field name.
            result += QUOTATION + fields.get(i) + QUOTATION;

            // Add the colon (:).
            result += COLON;

            // Add the value, looking to see whether the object is a String (meaning it
            // needs quotation marks around it).
            if (values.get(i) instanceof String) {
                // The text is placed between quotes with quotes, backslashes and control
                // characters escaped, so the value stays a single JSON string.
                result += QUOTATION + escape((String) values.get(i)) + QUOTATION;
            } else {
                // Any non-String value is added through its toString() without quotes, so numbers
                // and booleans come out as bare JSON literals.
                result += values.get(i);
            }
        }

        // Append a closing curly brace.
        result += "}";
        return result;
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
