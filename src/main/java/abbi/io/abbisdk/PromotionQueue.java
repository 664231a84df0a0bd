package abbi.io.abbisdk;

/**
 * Marks the campaign flow as held back while a screen transition runs (a safe-start link opened
 * another screen) until the transition finished.
 */
public class PromotionQueue {
    private boolean suspended = false;

    public synchronized void suspend() {
        suspended = true;
    }

    public synchronized void release() {
        suspended = false;
    }
}
