package com.tornelia.icedroidplus.core.utility.json;

import java.io.StringWriter;

/**
 ** A JSONStringer is a JSON writer that produces a string. The value()
 ** method is used to build a value. Some value outputs maybe be only valid
 ** in certain contexts. For example:
 ** <code>
 ** value(true).value(false)
 ** </code>
 ** is not valid because values may not follow each other.
 ** <br>
 ** JSONStringers are not multithread safe.
 */
public class JSONStringer extends JSONWriter {
    /**
     **  Create a new JSONStringer.
     */
    public JSONStringer()
    {
        super(new StringWriter());
    }

    /**
     ** Produces a JSON text from a JSONStringer.
     ** @return A JSON text, or null if the text is not yet complete.
     */
    public String toString()
    {
        // Mode 'd' marks a finished document; while the text is incomplete this returns null
        // instead of partial output.
        return mode == 'd' ? writer.toString() : null;
    }
}
