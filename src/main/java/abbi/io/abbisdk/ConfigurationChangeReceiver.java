package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the system's configuration changes (rotation, locale, ...) on to the SDK's bus.
 */
public class ConfigurationChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            BroadcastHub.getInstance().send("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
        }
    }
}
