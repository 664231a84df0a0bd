/*
 * Turns an incoming intent's data URI into one SDK action. The scheme must contain both a fixed
 * prefix and the attribute name from SdkManager. The first path segment picks the action, the
 * second supplies an argument for some actions, and query parameters are collected into a
 * key-value map. Any exception raised along the way is logged instead of propagating to the
 * caller.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {

    public static void handleDeepLink(Intent intent) {

        try {

            Uri data = intent.getData();

            if (data != null) {

                List<UrlQuerySanitizer.ParameterValuePair> parameterValuePairList = null;
                String scheme = data.getScheme();
                // A URI without a scheme makes getScheme return null, so contains throws and the
                // catch block logs it.
                if (scheme.contains("com.walkme") && scheme.contains(SdkManager.getInstance().getAttributeName())) {
                    List<String> segments = data.getPathSegments();
                    HashMap<String, Object> attributesMap = new HashMap<>();
                    if (data.getQuery() != null) {
                        // The sanitizer is given the whole data string, not only the query, and it
                        // builds the name-value list that the trigger_campaign case reads later.
                        final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(intent.getDataString());
                        parameterValuePairList = sanitizer.getParameterList();
                        for (int i = 0; i < parameterValuePairList.size(); i++) {
                            // With a repeated key such as a=1&a=2, the later pair overwrites the
                            // earlier one in the map.
                            attributesMap.put(parameterValuePairList.get(i).mParameter, parameterValuePairList.get(i).mValue);
                        }
                    }
                    // An empty path makes get(0) throw, which is caught below. A first segment
                    // that matches no case does nothing.
                    switch (segments.get(0)) {
                        case "set_user_attribute":
                            Logger.logInfo("WMDeepLink - set_user_attribute");
                            ABBI.setUserAttributes(attributesMap);
                            break;
                        case "set_private_user_attribute":
                            Logger.logInfo("WMDeepLink - set_private_user_attribute");
                            ABBI.setPrivateUserAttributes(attributesMap);
                            break;
                        case "send_goal":
                            Logger.logInfo("WMDeepLink - send_goal");
                            // The goal name is taken from the second path segment, and "API" is
                            // always passed as the fixed last argument.
                            ABBI.sendGoal(segments.get(1), attributesMap, "API");
                            break;
                        case "trigger_campaign":
                            Logger.logInfo("WMDeepLink - trigger_campaign");
                            String campaignHash = segments.get(1);
                            // The list stays null only when the URI has no query. Otherwise the
                            // first parameter's value is passed, whatever its name.
                            if (parameterValuePairList == null) {
                                ABBI.trigger(campaignHash);
                            } else {
                                ABBI.trigger(campaignHash, parameterValuePairList.get(0).mValue);
                            }
                            break;
                        case "set_user_id":
                            Logger.logInfo("WMDeepLink - set_user_id");
                            ABBI.setUserId(segments.get(1));
                            break;
                        case "restart_sdk":
                            Logger.logInfo("WMDeepLink - restart_sdk");
                            ABBI.restartSdk(true);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't initialized deep link " + e);
        }
    }


}
