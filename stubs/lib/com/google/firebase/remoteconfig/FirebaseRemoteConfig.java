// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase is not served here).
// There is no Remote Config backend here: it serves the in-app defaults, read from the XML resource given to
// setDefaultsAsync (<defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>); a fetch
// completes with nothing new to activate.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    /**
     * Parses the XML on the calling thread and returns a Task that is already complete, whereas
     * Firebase's setDefaultsAsync completes its Task later in the background.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Map<String, String> values = new HashMap<>();
            XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
            try {
                String tag = null;
                String key = null;
                String value = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        if ("entry".equals(tag)) {
                            key = null;
                            value = null;
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        if ("key".equals(tag)) {
                            key = parser.getText();
                        } else if ("value".equals(tag)) {
                            value = parser.getText();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("entry".equals(parser.getName()) && key != null) {
                            values.put(key.trim(), value == null ? "" : value);
                        }
                        tag = null;
                    }
                    event = parser.next();
                }
            } finally {
                parser.close();
            }
            synchronized (defaults) {
                defaults.putAll(values);
            }
            return Task.forResult(null);
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    /**
     * The settings are stored but change nothing, since no fetch happens here; Firebase uses them
     * for the fetch timeout and the minimum fetch interval.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        // No backend: nothing fetched, the active values stay the defaults
        return Task.forResult(false);
    }

    public String getString(String key) {
        synchronized (defaults) {
            String value = defaults.get(key);
            return value == null ? DEFAULT_VALUE_FOR_STRING : value;
        }
    }
}
