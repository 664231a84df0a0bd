package abbi.io.abbisdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Named content the SDK keeps for web views (the JS libraries injected by the bridge): read from the
 * app's files ("walkme_content/<name>"), else from the app's assets ("<name>.js").
 */
public class ContentCache {

    private static final String CONTENT_DIR = "walkme_content";

    /**
     * @return the content, or null when there is none under that name
     */
    public static String readContent(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }
        // The file in the app's files wins over the bundled asset of the same name. A read error
        // is logged, and the asset is tried next.
        File file = new File(new File(context.getFilesDir(), CONTENT_DIR), name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            } catch (IOException e) {
                Logger.logError("ContentCache: can't read %s: %s", name, e.getMessage());
            }
        }
        // Only the asset name gets ".js": name "x" reads file "walkme_content/x" or asset "x.js".
        try (InputStream in = context.getAssets().open(name + ".js")) {
            return readAll(in);
        } catch (IOException e) {
            Logger.logDebug("ContentCache: no content named %s", name);
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The bytes are decoded as UTF-8 whichever source they came from.
        return out.toString("UTF-8");
    }
}
