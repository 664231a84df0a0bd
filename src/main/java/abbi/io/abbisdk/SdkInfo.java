/*
 * Loads and caches Typefaces for campaign text from assets/fonts, falling back to a system family
 * by name. The cache map is shared across threads, and its methods that touch it are synchronized.
 * updateCacheKey stores "appVersion;sdkVersion" in PromoStore and empties the map when that key
 * differs from the stored one.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The app's fonts (files under assets/fonts) as the SDK uses them in campaigns, cached by name; the
 * cache is dropped when the app or SDK version changes.
 */
public class SdkInfo {

    private static final String fontsDir = "fonts";
    /**
     * Name of the PromoStore store that holds the cache key, prefixed with the app package name.
     */
    private static final String cacheStore = PromoStore.appPackageName + ".fonts.cache";
    private static SdkInfo instance;
    private final Map<String, Typeface> typefaces = new HashMap<>();

    private SdkInfo() {
    }

    public static synchronized SdkInfo getInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    public synchronized void updateCacheKey() {
        String key = SdkManager.getInstance().getAppVersion() + ";" + SdkManager.getInstance().getSdkVersion();
        Object stored = PromoStore.getInstance().getValue(cacheStore, "cache_key");
        // A missing stored key also differs, so the first run clears the map and saves the key.
        if (!key.equals(stored)) {
            typefaces.clear();
            PromoStore.getInstance().putValue(cacheStore, "cache_key", key);
        }
    }

    /**
     * Returns the file names found under assets/fonts. The array is empty when the folder is
     * missing or listing fails.
     */
    public JSONArray getFontNames() {
        JSONArray names = new JSONArray();
        try {
            String[] files = ABBI.getApp().getAssets().list(fontsDir);
            if (files != null) {
                for (String file : files) {
                    names.put(file);
                }
            }
        } catch (Exception e) {
            Logger.logError("Couldn't list the app fonts: " + e.getMessage());
        }
        return names;
    }

    public synchronized Typeface getTypeface(Context context, String fontName) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface != null) {
            return typeface;
        }
        // A name with a dot is taken as a file name. A bare name tries two extensions in order:
        // for example "Lato" tries fonts/Lato.ttf, then fonts/Lato.otf.
        String[] candidates = fontName.contains(".")
                ? new String[]{fontName}
                : new String[]{fontName + ".ttf", fontName + ".otf"};
        for (String candidate : candidates) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontsDir + "/" + candidate);
                // Cached under the requested name, not the file name, so later lookups skip the
                // asset search.
                typefaces.put(fontName, typeface);
                return typeface;
            } catch (Exception e) {
                Logger.logDebug("font %s not found in assets", candidate);
            }
        }
        // a system font family of that name
        typeface = Typeface.create(fontName, Typeface.NORMAL);
        // The fallback is cached too, so a font absent from assets is not looked up again.
        typefaces.put(fontName, typeface);
        return typeface;
    }
}
