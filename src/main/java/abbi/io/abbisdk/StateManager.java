package abbi.io.abbisdk;

/**
 * The power-mode state of the SDK: the power-mode screen now shown, if any. Player mode when none;
 * previewing, simulating and editing are read from the screen's kind.
 */
public class StateManager {

    private static StateManager instance;
    private BaseCampaign state;
    private PowerModeSession session;

    private StateManager() {
    }

    public static synchronized StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    /**
     * Starts the SDK in player mode, with power mode waiting at its entry screen (the hold gesture) and
     * its saved login checked each time the app comes to the foreground.
     */
    public synchronized void start() {
        setState(null);
        if (session == null) {
            session = new PowerModeSession();
            new ForegroundTokenChecker();
            session.getManager().setState(new PowerModeEntry(session));
        }
    }

    public synchronized void setState(BaseCampaign next) {
        boolean wasActive = state != null;
        state = next;
        if (wasActive != (next != null)) {
            TouchEventDispatcher.getInstance().notifyStateChanged(next != null);
        }
    }

    public BaseCampaign getState() {
        return state;
    }

    /** Power mode is on. */
    public boolean isActive() {
        return state != null;
    }

    /** A campaign is being previewed in power mode. */
    public boolean isInteractive() {
        return state instanceof PromotionPreviewController;
    }

    /** Campaigns are played in simulation. */
    public boolean isPaused() {
        return state instanceof PowerModeSimulator || EventManager.getInstance().isSimulating();
    }

    /** A walkthrough is being edited. */
    public boolean isExpanded() {
        return state instanceof WalkthroughEditPresenter;
    }
}
