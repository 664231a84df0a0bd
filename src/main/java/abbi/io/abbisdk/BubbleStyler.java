package abbi.io.abbisdk;

/**
 * Strategy interface for styling different components of the bubble layout system.
 * Each implementation defines how specific UI components should be styled and behave.
 */
public interface BubbleStyler {

    /**
     * Applies styling and visibility to the bubbles of the layout.
     *
     * @param layout the bubble layout to configure
     */
    void applyBubbles(BubbleLayout layout);

    /**
     * Applies styling and visibility to the capture buttons overlay.
     *
     * @param buttons the capture buttons to configure
     */
    void applyCaptureButtons(PreciseCaptureOverlay buttons);

    /**
     * Configures the walkthrough step tracker.
     *
     * @param tracker the walkthrough step tracker to configure
     */
    void applyPrimaryAction(ProgressTrackerView tracker);

    /**
     * Styles and configures text display components.
     * Controls text content, visibility and highlighting.
     *
     * @param label the main text label to configure
     */
    void applyText(LabelView label);

    /**
     * Styles and configures hint dialog content and visibility.
     *
     * @param hint the hint dialog overlay to configure
     */
    void applyHint(DialogOverlayView hint);
}
