package com.tornelia.icedroidplus.core.utility.json;

/**
 ** The JSONException is thrown when text cannot be read as JSON or XML, or when a required
 ** value is missing. It is unchecked, so callers catch it only where they want to.
 */
public class JSONException extends RuntimeException {
    /**
     ** Constructs a JSONException with an explanatory message and the exception that caused it.
     ** @param message Detail about the reason for the exception.
     ** @param cause The underlying exception.
     */
    public JSONException(String message, Throwable cause)
    {
        // The cause is kept, so the org.json or parser error stays in the stack trace.
        super(message, cause);
    }
}
