package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * The power mode (editor) session: the screen currently shown ({@link Manager}), the on-screen
 * bubble overlay ({@link WalkMeOverlay}) and what the logged-in editor's session knows
 * ({@link Store}: token, keys and urls from the login answer).
 */
public class PowerModeSession {

    private final Manager manager = new Manager();
    private final Store store = new Store();
    private WalkMeOverlay overlay;

    public Manager getManager() {
        return manager;
    }

    public Store getStore() {
        return store;
    }

    /**
     * The bubble overlay of the session, made on the current activity when first asked for.
     * @return the overlay, or null when there is no activity to show it on
     */
    public synchronized WalkMeOverlay getOverlay() {
        if (overlay == null) {
            Activity activity = EventManager.getInstance().getCurrentActivity();
            if (activity != null) {
                overlay = new WalkMeOverlay(activity);
            }
        }
        return overlay;
    }

    public synchronized boolean hasOverlay() {
        return overlay != null;
    }

    public synchronized void releaseOverlay() {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
    }

    /**
     * Switches the session from one screen to the next: the old one is unregistered, the new one
     * registered, on the main thread. The SDK's {@link StateManager} gets the new screen (none while
     * waiting at the entry screen, where the SDK plays campaigns as usual).
     */
    public static class Manager {
        private BaseCampaign state;

        public void setState(final BaseCampaign next) {
            Runnable change = new Runnable() {
                @Override
                public void run() {
                    BaseCampaign previous = state;
                    state = next;
                    StateManager.getInstance().setState(next instanceof PowerModeEntry ? null : next);
                    if (previous != null) {
                        previous.unregister();
                    }
                    if (next != null) {
                        next.register();
                    }
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                change.run();
            } else {
                new Handler(Looper.getMainLooper()).post(change);
            }
        }

        public BaseCampaign getState() {
            return state;
        }
    }

    /**
     * What the session knows about the logged-in editor. The login answer is kept by
     * {@link PowerModeToken} (saved, so a later start can check it again).
     */
    public static class Store {
        private PowerModeToken token = new PowerModeToken();
        private String sessionKey;
        private String linkedReference;
        private boolean editWarningAccepted;

        /** Takes a login answer (or the saved one): token, capture/app/integration urls, app id. */
        public void update(JSONObject login) {
            if (login != null) {
                token.parseLogin(login);
                token.setPowerModeEnabled(true);
            }
        }

        public void reset() {
            token.clearToken();
            token = new PowerModeToken();
            sessionKey = null;
            linkedReference = null;
            editWarningAccepted = false;
        }

        public void clearSession() {
            reset();
        }

        /** The saved login answer, or null when nobody is logged in. */
        public JSONObject getCurrentUser() {
            return token.loadToken();
        }

        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        /** The key sent as x-abbi-key with the editor's requests. */
        public String getApiKey() {
            return sessionKey;
        }

        /** The editor's auth token from the login answer. */
        public String getAuthKey() {
            return token.getToken();
        }

        public String getAppId() {
            return token.getAppId();
        }

        public String getAppUrl() {
            return token.getAppUrl();
        }

        public String getIntegrationUrl() {
            return token.getIntegrationUrl();
        }

        /** Where captures are sent (the login answer's capture url, with the auth token). */
        public String getSegmentationsUrl() {
            return token.getCaptureUrl();
        }

        /** Keeps the reference a multi-factor login answer carries; the code is verified against it. */
        public void addLinkedPromotion(String reference) {
            this.linkedReference = reference;
        }

        public String getAppToken() {
            return linkedReference;
        }

        /** Records that the editor accepted the "edit with caution" warning for this session. */
        public void setAppInBackground(boolean accepted) {
            this.editWarningAccepted = accepted;
        }

        public boolean hasPendingEdits() {
            return editWarningAccepted;
        }
    }
}
