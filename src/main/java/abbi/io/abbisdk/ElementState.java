package abbi.io.abbisdk;

/**
 * What the SDK knows about one tracked app element in this session: whether it is on screen now,
 * whether it was ever shown, and whether the user interacted with it (ever, and since the last
 * expression that consumed the interaction).
 */
public class ElementState {
    private final String id;
    private boolean currentlyShown;
    private boolean shown;
    private boolean interacted;
    private boolean wasInteracted;

    public ElementState(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isCurrentlyShown() {
        return currentlyShown;
    }

    public void setCurrentlyShown(boolean currentlyShown) {
        this.currentlyShown = currentlyShown;
        if (currentlyShown) {
            this.shown = true;
        }
    }

    /** The element was shown at some point of the session. */
    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        if (shown) {
            this.shown = true;
        }
    }

    /** An interaction not consumed yet. */
    public boolean isInteracted() {
        return interacted;
    }

    public void setInteracted(boolean interacted) {
        this.interacted = interacted;
        if (interacted) {
            this.wasInteracted = true;
        }
    }

    public boolean wasInteracted() {
        return wasInteracted;
    }
}
