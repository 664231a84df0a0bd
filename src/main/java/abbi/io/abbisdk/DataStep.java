/*
 * Handles a data step: outside interactive mode it copies each "set_user_attribute" action's
 * key/value pairs into the SDK's user attributes, then reports a null result. Its zero attempts
 * and zero delay mean the scheduler runs it exactly once.
 */
package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataStep implements StepHandler {
    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public void execute(final PromotionStep2 step, StepScheduler.StepCallback callback) {
        try {
            // In interactive mode the actions are skipped, but the step still reports a result so
            // the flow continues.
            if (!StateManager.getInstance().isInteractive()) {
                JSONArray array = step.getStepActions();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject action = array.getJSONObject(i);
                    String type = action.optString("type");
                    switch (type) {
                        case "set_user_attribute":
                            JSONObject map = action.optJSONObject("attributes");
                            // If an action has no "attributes" object, map is null and keys()
                            // throws; the catch below then ends the step with onStepDone instead
                            // of onStepResult.
                            Iterator<String> iterator = map.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                SdkManager.getInstance().getAttributes().setAttribute(key, map.optString(key));
                            }
                            break;
                    }
                }
            }

            callback.onStepResult(null);
        } catch (Exception exception) {
            Logger.logError("DataStep exception: " + exception.getMessage());
            if (callback != null) {
                callback.onStepDone();
            }
        }
    }

    @Override
    public int getRetryDelayMs() {
        return 0;
    }
}
