/*
 * Holds one log record; toString prints its timestamp as day-month-year and time in the default
 * time zone, an "ERROR:" marker for error priority, then the message.
 */
package abbi.io.abbisdk;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class LogEntry {
	private int priority;
	private String message;
	private long timestamp;

	public LogEntry(int _priority, String _message, long _timestamp) {
		priority = _priority;
		message = _message;
		timestamp = _timestamp;
	}

	@Override
	public String toString() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return String.format("%s : %s %s", DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString(), priority == Log.ERROR ? "ERROR:" : "", message);
	}
}
