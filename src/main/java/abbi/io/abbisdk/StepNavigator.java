package abbi.io.abbisdk;

/**
 * Navigator interface for walkthrough step changes.
 * <p>
 * Key responsibilities:
 * - Forward navigation to next steps in the walkthrough sequence
 * - Backward navigation to previous steps
 * - Walkthrough termination
 */
public interface StepNavigator {
    /**
     * Takes no step index, so implementations must track the current step themselves.
     */
    void moveNext();
    void movePrevious();
    void finish();
}
