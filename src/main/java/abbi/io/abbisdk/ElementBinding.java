package abbi.io.abbisdk;

import android.view.View;

/**
 * Holds a view, with the element controller assigned to it.
 */
public class ElementBinding implements StepResult {
    private View view;
    private ElementData controller;

    public ElementBinding(View view, ElementData controller) {
        this.view = view;
        this.controller = controller;
    }

    public View getView() {
        return view;
    }

    public ElementData getController() {
        return controller;
    }

    /**
     * Is  element active.
     *
     * @return false when the state cannot be read
     */
    public boolean isActive() {
        try {
            return controller.getCaptureContext().isHybrid();
        } catch (Exception e) {
            return false;
        }
    }
}
