package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

/**
 * Describes the element the editor touched: for a web view, the page element under the touch (asked
 * of the JS bridge); for a native view, its place in the activity's view hierarchy.
 */
public class ElementDescriber {

    public interface Callback {
        void onDescribed(CaptureContext context);

        void onCancelled();
    }

    /**
     * @param x raw screen x of the touch
     * @param y raw screen y of the touch
     * @param view the touched view
     * @param useListPosition whether a view in a list is found again by its position
     * @param callback gets the description, or a cancel when there is none
     */
    public static void describe(int x, int y, final View view, boolean useListPosition, final Callback callback) {
        final Activity activity = EventManager.getInstance().getCurrentActivity();
        if (view instanceof WebView) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            JsBridgeController.getInstance().describeElementAt(x - location[0], y - location[1], view, new JsBridgeController.ElementCallback() {
                @Override
                public void onFound(ElementData element) {
                    try {
                        // the bridge binds the page's description of the element to its capture context
                        CaptureContext context = element.getCaptureContext();
                        if (activity != null) {
                            context.setActivityName(activity.getClass().getCanonicalName());
                        }
                        context.setCurrentView(EventTracker.getInstance().getCurrentView());
                        callback.onDescribed(context);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                        callback.onCancelled();
                    }
                }

                @Override
                public void onNotFound() {
                    callback.onCancelled();
                }
            });
        } else if (view != null) {
            CaptureContext context = new ViewHierarchyMapper(view, activity, useListPosition).getCapture();
            context.setCurrentView(EventTracker.getInstance().getCurrentView());
            callback.onDescribed(context);
        } else {
            callback.onCancelled();
        }
    }
}
