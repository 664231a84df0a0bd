package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the campaign impressions of the current session (by campaign and by trigger kind) for the
 * session caps, keeps when the user last touched the app or changed screen (campaigns wait for a quiet
 * screen), and runs the campaign decisions on its worker thread.
 */
public class ImpressionTracker implements TouchEventDispatcher.TouchListener {

    /** Time (ms) a new user spends in the app before happy-moment campaigns may show. */
    public static final long MIN_TIME_IN_APP = 60 * 1000L;
    /** How often (ms) the campaigns are decided on while a session runs. */
    private static final long DECIDE_INTERVAL = 1000L;

    private static ImpressionTracker instance;
    private final WorkerThread worker = new WorkerThread("ImpressionTracker");
    private final Map<Long, Long> promotionImpressions = new HashMap<>();
    private long staticImpressions;
    private long happyMomentImpressions;
    private long sessionStart;
    private long lastViewTransition;
    private long lastActivityStart;
    private long lastActivityEnd;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /** Decides, while the session runs, whether a campaign shows on the current screen now. */
    private final Runnable decide = new Runnable() {
        @Override
        public void run() {
            if (instance != ImpressionTracker.this) {
                return;
            }
            CampaignController.getInstance().decideAsync();
            ticker.postDelayed(this, DECIDE_INTERVAL);
        }
    };

    public static class ImpressionSnapshot {
        private final Map<Long, Long> promotionImpressions;
        private final long staticImpressions;
        private final long happyMomentImpressions;
        private final long lastActivityStart;
        private final long lastActivityEnd;

        ImpressionSnapshot(Map<Long, Long> promotionImpressions, long staticImpressions, long happyMomentImpressions,
                           long lastActivityStart, long lastActivityEnd) {
            this.promotionImpressions = promotionImpressions;
            this.staticImpressions = staticImpressions;
            this.happyMomentImpressions = happyMomentImpressions;
            this.lastActivityStart = lastActivityStart;
            this.lastActivityEnd = lastActivityEnd;
        }

        /** When (in seconds) the user's last touch or screen change began. */
        public long getLastActivityStart() {
            return lastActivityStart;
        }

        /** When (in seconds) the user's last touch or screen change ended. */
        public long getLastActivityEnd() {
            return lastActivityEnd;
        }

        public Map<Long, Long> getPromotionImpressions() {
            return promotionImpressions;
        }

        public long getStaticImpressions() {
            return staticImpressions;
        }

        public long getHappyMomentImpressions() {
            return happyMomentImpressions;
        }
    }

    private ImpressionTracker() {
        TouchEventDispatcher.getInstance().addListener(this);
    }

    public static synchronized ImpressionTracker getInstance() {
        if (instance == null) {
            instance = new ImpressionTracker();
        }
        return instance;
    }

    public WorkerThread getWorker() {
        return worker;
    }

    /**
     * Records one impression of a campaign; the trigger kind (STATIC, HAPPY_MOMENT, TRIGGER_API) counts
     * towards its own session cap.
     */
    public synchronized void addImpression(long promotionId, Enum<?> trigger) {
        Long count = promotionImpressions.get(promotionId);
        promotionImpressions.put(promotionId, count == null ? 1L : count + 1);
        if (trigger != null) {
            if ("STATIC".equals(trigger.name())) {
                staticImpressions++;
            } else if ("HAPPY_MOMENT".equals(trigger.name())) {
                happyMomentImpressions++;
            }
        }
    }

    public synchronized ImpressionSnapshot getSnapshot() {
        return new ImpressionSnapshot(new HashMap<>(promotionImpressions), staticImpressions, happyMomentImpressions,
                lastActivityStart, lastActivityEnd);
    }

    public synchronized void onSessionStart() {
        promotionImpressions.clear();
        staticImpressions = 0;
        happyMomentImpressions = 0;
        sessionStart = System.currentTimeMillis();
        lastActivityStart = lastActivityEnd = ViewUtils2.nowSeconds();
        ticker.removeCallbacks(decide);
        ticker.postDelayed(decide, DECIDE_INTERVAL);
    }

    public synchronized void onSessionEnd() {
        ticker.removeCallbacks(decide);
        Logger.logDebug("session ended after %d ms with %d campaign impressions",
                System.currentTimeMillis() - sessionStart, promotionImpressions.size());
        sessionStart = 0;
    }

    public synchronized void onViewTransition() {
        long now = System.currentTimeMillis();
        if (lastViewTransition > 0) {
            Logger.logVerbose("view transition after %d ms on the previous view", now - lastViewTransition);
        }
        lastViewTransition = now;
        lastActivityStart = lastActivityEnd = now / 1000L;
    }

    @Override
    public synchronized void onTouchDispatched(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastActivityStart = ViewUtils2.nowSeconds();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastActivityEnd = ViewUtils2.nowSeconds();
                break;
        }
    }

    /**
     * The new-user waiting time is skipped while campaigns are previewed or simulated in power mode.
     */
    public boolean isBypassAlgo() {
        return StateManager.getInstance().isActive() || EventManager.getInstance().isSimulating();
    }
}
