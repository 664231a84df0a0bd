/*
 * Static logging facade whose level methods all pass into log, which does nothing unless enabled
 * is set. It tags the message with the calling class and method found on the current stack, prints
 * it to the Android log, notifies an optional listener, and appends a timestamped LogEntry to the
 * file logger. clearLog and getLogFile delegate to that same file logger.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.io.File;

public class Logger {
	/**
	 * Public and mutable; log and both print methods read it on every call.
	 */
	public static boolean enabled;
	private static LogFileManager fileLogger = new LogFileManager();
	public static LogListener logListener;

	public interface LogListener {
		void onLog(int priority, String tag, String msg);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	private static void log(final int priority, final String msg, final Object... args) {
		if (enabled) {
			String tag = "GuideSDK: ";
			try {
				String logMsg = "noMethodFound() ";

				StackTraceElement[] stackTrace = Thread
						.currentThread().getStackTrace();
				if (stackTrace.length > 2) {
					// the caller is the first frame outside this class
					StackTraceElement caller = null;
					// The scan starts at frame 2 and takes the first frame whose class is not
					// Logger, so the logError-to-log frames are passed over; if every frame
					// belongs to Logger, nothing is logged.
					for (int i = 2; i < stackTrace.length; i++) {
						if (!stackTrace[i].getClassName().equals(Logger.class.getCanonicalName())) {
							caller = stackTrace[i];
							break;
						}
					}

					if (caller == null) return;

					tag = tag + caller.getClassName();
					logMsg = caller.getMethodName() + "(): ";
				}

				logMsg += msg;
				// String.format is applied only when args are given, so a message containing %
				// with no args is printed as is.
				if (args.length > 0)
					Log.println(priority, tag, String.format(logMsg, args));
				else
					Log.println(priority, tag, logMsg);

				if (logListener != null) {
					// The listener receives logMsg before any args are formatted into it, unlike
					// the console and file output.
					logListener.onLog(priority, tag, logMsg);
				}

				fileLogger.append(new LogEntry(
						priority,
						tag + ": " + (args.length > 0 ? String.format(logMsg, args) : logMsg),
						System.currentTimeMillis()
				));

			} catch (Exception e) {
				// Any failure, such as a format string that does not match its args, is reported
				// once to the Android log and the entry is dropped.
				Log.e("GuideSDK: ",
						"Failed to show log." + "\npriority: " + priority
								+ ".\nmsg: " + msg + ".\nerror: "
								+ e.getMessage());
			}
		}
	}

	public static void logError(final String msg, final Object... args) {
		log(Log.ERROR, msg, args);
	}

	public static void logDebug(final String msg, final Object... args) {
		log(Log.DEBUG, msg, args);
	}

	public static void logInfo(final String msg, final Object... args) {
		log(Log.INFO, msg, args);
	}

	public static void logWarn(final String msg, final Object... args) {
		log(Log.WARN, msg, args);
	}

	public static void logVerbose(final String msg, final Object... args) {
		log(Log.VERBOSE, msg, args);
	}

	public static void printThrowable(Throwable e) {
		if (enabled) {
			e.printStackTrace();
		}
	}

	public static void printException(Exception e) {
		if (enabled) {
			e.printStackTrace();
		}
	}

	public static void clearLog() {
		fileLogger.clear();
	}

	public static File getLogFile() {
		return fileLogger.exportLogFile();
	}

}
