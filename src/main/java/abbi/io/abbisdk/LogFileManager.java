/*
 * Buffers log entries in memory and appends them, one line per entry, to a file in the app's files
 * directory. append fills a fixed array and hands it to a background writer task when it is full.
 * A broadcast saying the app left the foreground also triggers a flush. Writes, export and delete
 * each hold a one-permit semaphore, so they never overlap. exportLogFile writes pending entries
 * synchronously, then copies at most the last maxBytes of the log into a separate file and returns
 * it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.concurrent.Semaphore;

public class LogFileManager implements BroadcastHub.BroadcastListener {
	/**
	 * Appends each non-null string of the given array as a line of the log file while holding the
	 * lock; errors are logged, not thrown.
	 */
	class LogWriterTask extends AsyncTask<String[], Void, Void> {
		@SuppressWarnings("resource")
		@Override
		protected Void doInBackground(String[]... params) {
			String[] data = params[0];
			if (data == null) return null;
			Context context = ABBI.getContext();
			// Release happens only if acquire succeeded.
			boolean acquired = false;
			FileOutputStream outputStream = null;
			try {
				lock.acquire();
				acquired = true;
				File file = new File(context.getFilesDir(), fileName);
				if (!file.exists())
					file.createNewFile();
				outputStream = new FileOutputStream(file, true);
				OutputStreamWriter writer = new OutputStreamWriter(outputStream);
				for (String msg : data) {
					if (msg != null) {
						writer.append(msg);
						writer.append("\n");
					}
				}
				writer.close();
				outputStream.close();
			} catch (Exception e) {
				Log.e("Guide", "Problem on writing to log file: " + e.getMessage());
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception ignored) {
					}
				}
				if (acquired) lock.release();
			}
			return null;
		}
	}

	private Semaphore lock = new Semaphore(1);
	private String fileName = "WMLogger.txt";
	private String[] entries;
	private int entryCount;
	private int maxEntries = 200;
	/**
	 * Limits only how much exportLogFile copies, not the size of the log file itself.
	 */
	private long maxBytes = 5 * 1000 * 1000; // 5 MB

	public LogFileManager() {
		entries = new String[maxEntries];
		entryCount = 0;
		BroadcastHub.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
	}

	public synchronized void append(LogEntry entry) {
		// The flush on the 200th entry resets the count to 0, so indexes stay within 0..199.
		entries[entryCount++] = entry.toString();
		if (entryCount == maxEntries) {
			flushEntries();
		}
	}

	private void copyTail(File src, File dest) {
		try {
			RandomAccessFile reader = new RandomAccessFile(src, "r");
			// Keeps only the tail: a 7,000,000-byte log starts at 2,000,000 and copies 5,000,000
			// bytes, while a smaller log is copied whole from 0.
			long bytesFrom = reader.length() - maxBytes > 0 ? reader.length() - maxBytes : 0;
			reader.seek(bytesFrom);
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int len;
			while ((len = reader.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.close();
			reader.close();
		} catch (Exception e) {
			Log.e("Guide", "Problem on copying log file: " + e.getMessage());
		}
	}

	public File exportLogFile() {
		File copyFile = null;
		try {
			// Runs on the calling thread, so pending entries reach disk before the copy; unused
			// null slots are skipped.
			new LogWriterTask().doInBackground(entries); // written before the copy is made
			entries = new String[maxEntries];
			entryCount = 0;

			lock.acquire();
			Context context = EventManager.getInstance().getCurrentActivity();

			File file = new File(context.getFilesDir(), fileName);
			copyFile = new File(context.getFilesDir(), "copy_" + fileName);

			copyTail(file, copyFile);

		} catch (Exception e) {
			Log.e("Guide", "Problem on getting log file: " + e.getMessage());
		} finally {
			lock.release();
		}
		return copyFile;
	}

	private void flushEntries() {
		// The task keeps the old array while the field gets a new one, so later appends never
		// touch the array being written.
		new LogWriterTask().execute(entries);
		entries = new String[maxEntries];
		entryCount = 0;
	}

	@Override
	public void onBroadcast(String key, Bundle args) {
		if (key.equals("walkme.sdk.IS_APP_FOREGROUND")) {
			// A bundle without the flag defaults to true and does not flush.
			if (!args.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)) {
				if (Logger.isEnabled()) {
					try {
						flushEntries();
					} catch (Exception e) {
						Log.e("Guide", "Problem on saveAllEntries: " + e.getMessage());
					}
				}
			}
		}
	}

	public void clear() {
		try {
			lock.acquire();
			Context context = EventManager.getInstance().getCurrentActivity();

			File file = new File(context.getFilesDir(), fileName);

			file.delete();
			entries = new String[maxEntries];
			entryCount = 0;
		} catch (Exception e) {
			Log.e("Guide", "Problem on getting log file: " + e.getMessage());
		} finally {
			lock.release();
		}
	}
}
