package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the user fields of a Workday session ("wd_vars" data source). The Workday SDK is reached by
 * reflection, like {@link SalesforceFetcher}, so it stays an optional dependency: its session's user
 * data map gives the fields asked for. Without the SDK the loader never becomes available.
 */
public class WorkdayDataLoader extends DataFetcher {

    private static final String sessionClassName = "com.workday.sdk.WorkdaySession";

    public WorkdayDataLoader(String[] fetchparams, FetchCallback callback) {
        super(fetchparams, callback);
    }

    /**
     * Null when the SDK class, its static getCurrent method or a current session is missing, or
     * when the call throws.
     */
    private Object getSession() {
        try {
            final Class<?> sessionClass = Class.forName(sessionClassName);
            return sessionClass.getMethod("getCurrent").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected boolean isAvailable() {
        // Checked afresh on each call, so a session that starts later makes the loader available.
        return getSession() != null;
    }

    @Override
    protected void doFetch() {
        try {
            final Object session = getSession();
            final Map<?, ?> userData = (Map<?, ?>) session.getClass().getMethod("getUserData").invoke(session);
            final JSONObject result = new JSONObject();
            // Only requested fields that the user data holds are copied. Each value becomes its
            // string, and a null value becomes the text "null".
            for (String field : fetchParams) {
                if (userData.containsKey(field)) {
                    result.put(field, String.valueOf(userData.get(field)));
                }
            }
            // No matching field is a failure, not an empty result.
            if (result.length() > 0) {
                deliverResult(result);
            } else {
                deliverFailure();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            deliverFailure();
        }
    }
}
