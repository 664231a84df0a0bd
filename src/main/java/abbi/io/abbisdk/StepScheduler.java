/*
 * Runs one promotion step at a time on the main thread. It picks the StepHandler for the step's
 * type and posts it, and retries it after onStepDone until its attempts run out. A result is
 * mapped by step type to one StepHost event. pendingRunnable is the shared guard: schedule does
 * nothing while it is set, and each outcome path clears it so the host can schedule the next step.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

public class StepScheduler {

    public interface StepCallback {
        void onStepDone();
        void onStepResult(StepResult arg);
        PromotionStep2 getNextStep();
        String getSessionId();
    }

    public interface StepHost {
        void onStepResult(StepResult arg);
        void onStepEnded(boolean stepEnd);
        void onStepRedirect(StepResult arg);
        void onSkipStep();
        void onFinishStep();
        void onMessageStep();
        PromotionStep2 getNextStep();
    }

    /**
     * Non-null while a step is queued or retrying; cancelPending and the outcome paths clear it.
     */
    private Runnable pendingRunnable;

    private int repeatsLeft;

    private int delayMs;

    private StepHost host;

    /**
     * The view captured from EventTracker at the last result; it is exposed to handlers through
     * StepCallback.getSessionId.
     */
    private String sessionId = null;

    /**
     * Handler on the main looper, so handlers run on the UI thread whichever thread calls
     * schedule.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public StepScheduler(StepHost arg) {
        host = arg;
    }

    public void cancelPending() {
        if (pendingRunnable == null) return;
        handler.removeCallbacks(pendingRunnable);
        pendingRunnable = null;
    }

    /**
     * While a step is pending, a new request is dropped, not queued.
     */
    public synchronized void schedule(PromotionStep2 step) {
        if (pendingRunnable != null) {
            return;
        }

        final StepHandler stepHandler = StepFactory.create(step.getStepType());
        // Pending-capture steps get no retries and no delay.
        repeatsLeft = step.isPendingCaptureStep() ? 0 : stepHandler.getMaxAttempts();
        delayMs = step.isPendingCaptureStep() ? 0 : stepHandler.getRetryDelayMs();

        pendingRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    stepHandler.execute(step, new StepScheduler.StepCallback() {
                        @Override
                        public void onStepDone() {

                            // For 40 attempts, each failure posts the run again until the count
                            // reaches 0, which gives 40 runs in total. With 0 attempts the count
                            // becomes -1, so the step runs once.
                            repeatsLeft--;
                            final boolean repeat = repeatsLeft > 0;

                            if (repeat) {
                                handler.postDelayed(pendingRunnable, delayMs);
                            } else cancelPending();

                            host.onStepEnded(repeat);
                        }
                        @Override
                        public void onStepResult(StepResult result) {
                            sessionId = EventTracker.getInstance().getCurrentView();
                            // Cleared before the host is told, because the host may schedule the
                            // next step right away, and schedule would ignore it otherwise.
                            cancelPending();
                            // Each handled type maps to one host event; for any other type nothing
                            // is forwarded, and since the runnable is already cleared, the flow
                            // stops here.
                            switch (step.getStepType()) {
                                case 0:
                                case 1:
                                    host.onStepResult(result);
                                    break;
                                case 2:
                                    host.onSkipStep();
                                    break;
                                case 3:
                                case 4:
                                    host.onFinishStep();
                                    break;
                                case 5:
                                    host.onStepRedirect(result);
                                    break;
                                case 7:
                                    host.onMessageStep();
                                    break;

                            }
                        }

                        @Override
                        public PromotionStep2 getNextStep() {
                            return host.getNextStep();
                        }

                        @Override
                        public String getSessionId() {
                            return sessionId;
                        }
                    });
                } catch (Exception exception) {
                    Logger.logError(exception.toString());
                    // Cancels only if this runnable is still the pending one, so a step scheduled
                    // in the meantime is left alone.
                    if (pendingRunnable == this) cancelPending();
                }

            }
        };

        // The first run also waits delayMs, for example 500 ms for element steps.
        handler.postDelayed(pendingRunnable, delayMs);
    }
}
