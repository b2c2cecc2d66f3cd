package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.joda.time.DateTime;

/**
 * A wrapper layer to allow us to do global log edits and add more functionality to logging such as file writing.
 */
public class IceLogger {
	
	/** A flag to indicate whether or not logging is enabled. */
	public static boolean isLoggingEnabled = false;
	
	/**
	 * 1048576 * 100 bytes is 100 MiB; logCrash starts a new file once the log reaches this size.
	 */
	public static long MAX_LOG_FILE_SIZE = 1048576 * 100;
	
	
	/**
	 * Sends a VERBOSE log message.
	 *
	 * @param tag the tag
	 * @param message the message
	 */
	public static void v(String tag, String message) {
		// All of these log methods do nothing unless isLoggingEnabled is true, and they prefix
		// each message with the current timestamp.
		if(isLoggingEnabled)
			Log.v(tag, DateTime.now().toString() + " " + message);
	}
	
	
	/**
	 * Sends a INFO log message.
	 *
	 * @param tag the tag
	 * @param message the message
	 */
	public static void i(String tag, String message) {
		if(isLoggingEnabled)
			Log.i(tag, DateTime.now().toString() + " " + message);
	}
	
	
	/**
	 * Sends a DEBUG log message.
	 *
	 * @param tag the tag
	 * @param message the message
	 */
	public static void d(String tag, String message) {
		if(isLoggingEnabled)
			Log.d(tag, DateTime.now().toString() + " " + message);
	}
	
	
	/**
	 * Sends a ERROR log message.
	 *
	 * @param tag the tag
	 * @param message the message
	 */
	public static void e(String tag, String message) {
		if(isLoggingEnabled)
			Log.e(tag, DateTime.now().toString() + " " + message);
	}
	
	
	/**
	 * Sends a ERROR log message and log the exception.
	 *
	 * @param tag the tag
	 * @param message the message
	 * @param t the throwable
	 */
	public static void e(String tag, String message, Throwable t) {
		if(isLoggingEnabled)
			Log.e(tag, DateTime.now().toString() + " " + message, t);
	}
	
	
	/**
	 * Log a crash to the local storage.
	 *
	 * @param context the current context
	 * @param e the exception
	 */
	public static void logCrash(Context context, Throwable e) {
		// Crash logging is written regardless of isLoggingEnabled.
		try {
			// Dots in the package name become underscores, e.g. a.b.c gives a_b_c.log.
			String fileName = context.getPackageName().replace(".", "_");
			fileName += ".log";
			String location = Environment.getExternalStorageDirectory() + "/" + fileName;
			
			File log = new File(location);
			// length() is 0 for a missing file, so the first crash just creates the file through
			// FileWriter.
			if(log.length() >= MAX_LOG_FILE_SIZE) {
				log.delete();
				log.createNewFile();
			}
			
			// Opened in append mode so earlier crashes are kept until the size limit is reached.
			FileWriter fw = new FileWriter(log, true);
			fw.append("\n\n" + DateTime.now().toString() + "\n");
			PrintWriter writer = new PrintWriter(fw);
			e.printStackTrace(writer);
			writer.flush();
			writer.close();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
