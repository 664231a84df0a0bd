/*
 * Buffers JSON events in memory and marks each as offline. It writes them in batches as encrypted
 * files, one JSON array per file, in an events folder under the app's files directory.
 * listEventFiles orders files by last-modified time, oldest first, and readLatestEvents and
 * deleteOldestFile both act on that first file, so a caller can read a batch and then delete it to
 * reach the next. The constructor removes files past the age limit, or removes them all and turns
 * buffering off when the file or batch limit is zero.
 */
package abbi.io.abbisdk;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineEventStore {

    /**
     * Shared by every instance; callers set it to the current time and read back only its epoch
     * milliseconds.
     */
    private static final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    private static final String eventsDir = ABBI.getApp().getApplicationContext().getFilesDir().toString()+"/events";

    private ArrayList<JSONObject> pendingEvents;
    private int maxAgeDays;
    private int maxFileCount;
    private int batchSize;
    private boolean disabled;
    private EventCipher cipher;

    public OfflineEventStore(int maxAgeDays, int maxFileCount, int batchSize) {
        this.cipher = new EventCipher(ABBI.getApp().getApplicationContext());
        this.pendingEvents = new ArrayList<>();
        this.maxAgeDays = maxAgeDays;
        this.maxFileCount = maxFileCount;
        this.batchSize = batchSize;

        // A zero file limit or batch size turns the store off: existing files are removed and
        // addEvent ignores every later event.
        if (maxFileCount == 0 || batchSize == 0) {
            deleteAllFiles();
            disabled = true;
            return;
        }

        deleteExpiredFiles();
    }

    private void writeToFile(String filePath, String content) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));
            bw.write(content);
            // The buffer is cleared only after write returns without throwing, so a failed write
            // keeps the events in memory for the next flush.
            pendingEvents = new ArrayList<>();
            bw.close();
            Logger.logInfo("Offline - flushed events to file successfully");
        } catch (IOException e) {
            Logger.logError("Couldn't write events to file: "+e.getLocalizedMessage());
        }
    }

    /**
     * Compares whole UTC day numbers (epoch milliseconds divided by 86400000) rather than elapsed
     * hours: a file on day 100 checked on day 108 with maxAgeDays 7 gives 8 and is expired, while
     * one on day 101 gives 7 and is kept.
     */
    private boolean isOlderThanMaxAge(File file) {
        Date fileTime = new Date(file.lastModified());
        utcCalendar.setTime(new Date());
        int days = (int) (utcCalendar.getTime().getTime() / 86400000L) - (int) (fileTime.getTime() / 86400000L);
        return days > maxAgeDays;
    }

    private void deleteAllFiles() {
        try {
            Logger.logInfo("Offline - feature flag - delete all files");
            File[] files = listEventFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for(File file : files) {
                file.delete();
            }
        } catch (Exception e) {
            Logger.logError("Couldn't delete event file: "+e.getLocalizedMessage());
        }
    }

    private void deleteExpiredFiles() {
        try {
            File[] files = listEventFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for(File file : files) {
                if (isOlderThanMaxAge(file)) {
                    // File older than max age, delete
                    file.delete();
                    Logger.logInfo("Offline - deleted a file older than max days allowed");
                }
            }
        } catch (Exception e) {
            Logger.logError("Couldn't delete event file: "+e.getLocalizedMessage());
        }

    }

    private String serializePending() {
        return new JSONArray(pendingEvents).toString();
    }

    // Event files sorted oldest first
    private File[] listEventFiles() {
        // Returns null, not an empty array, when the directory is missing or holds no files.
        File[] files= new File(eventsDir).listFiles();

        if (files==null || files.length==0) return null;

        Arrays.sort(files, new Comparator()
        {
            public int compareByModifiedTime(File f1, File f2)
            {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }

            @Override
            public int compare(Object obj, Object obj2) {
                return compareByModifiedTime((File) obj, (File) obj2);
            }

        });
        return files;
    }

    /**
     * Removes at most one file per call, the oldest: with a limit of 3 and 4 files present, one is
     * deleted before flush writes the new file.
     */
    private synchronized void enforceMaxFileCount() {
        try {
            if (isOverFileLimit()) {
                // Delete oldest file
                File[] allFiles = listEventFiles();
                File oldestFile = allFiles[0];
                oldestFile.delete();
                Logger.logInfo("Offline - deleted a file after reaching max size allowed");

            }
        } catch (Exception e) {
            Logger.logError("Couldn't delete event file: "+e.getLocalizedMessage());
        }

    }

    private boolean isOverFileLimit() {
        File[] allFiles = listEventFiles();

        if (allFiles == null) {
            return false;
        }

        return allFiles.length > maxFileCount;
    }

    public synchronized void flush() {
        if (pendingEvents.isEmpty()) return;

        // Trimming runs before the write, so the file about to be created is never the one
        // deleted.
        enforceMaxFileCount();

        try {
            File eventsDirFile = new File(eventsDir);
            eventsDirFile.mkdirs();

            utcCalendar.setTime(new Date());
            // The name is the current epoch time in whole seconds, e.g. 5432123 ms gives 5432.
            String eventsFileName = Long.toString(utcCalendar.getTimeInMillis()/1000L);
            String content = serializePending();
            content = cipher.encrypt(content);
            writeToFile(eventsDir + "/" + eventsFileName, content);
        } catch (JSONException e) {
            Logger.logError("Couldn't create events directory: "+e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.logError("Couldn't encrypt events file: "+e.getLocalizedMessage());
        }
    }

    public void addEvent(JSONObject event) {
        try {
            if (disabled) {
                return;
            }
            // The offline marker is added to the caller's own object, and that same object is what
            // the buffer keeps.
            event.put("offline", "1");
            pendingEvents.add(event);
            Logger.logInfo("Offline - added event of type: "+event.optString("type"));
            // The flush triggers when the buffer reaches exactly batchSize, e.g. on the 50th event
            // with a batch size of 50.
            if (pendingEvents.size() == batchSize) {
                flush();
            }
        } catch (JSONException e) {
            Logger.logError("Could not add offline event: "+e.getLocalizedMessage());
        }
    }

    /**
     * Reads the oldest file, the same one deleteOldestFile removes. Returns null when no file
     * exists or when reading, decrypting or parsing fails.
     */
    public JSONArray readLatestEvents() {
        try {
            File[] allFiles = listEventFiles();
            if (allFiles == null || allFiles.length == 0) {
                return null;
            }
            File oldestFile = allFiles[0];

            String fileName = oldestFile.getName();
            byte bs[] = new byte[(int) oldestFile.length()];

            FileInputStream fis = new FileInputStream(eventsDir+"/"+fileName);
            fis.read(bs);
            String content = new String(bs);
            content = cipher.decrypt(content);
            return new JSONArray(content);
        } catch (IOException | JSONException e) {
            Logger.logError("Couldn't read events from file: "+e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.logError("Couldn't decrypt events file: "+e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Removes the file readLatestEvents reads; does nothing when there are no files.
     */
    public void deleteOldestFile() {
        try {
            File[] allFiles = listEventFiles();
            if (allFiles == null || allFiles.length == 0) {
                return;
            }
            File oldestFile = allFiles[0];
            oldestFile.delete();
        } catch (Exception e) {
            Logger.logError("Couldn't delete event file: "+e.getLocalizedMessage());
        }

    }
}
