/*
 * Shows a white, full-screen list of label and value rows built from the SDK singleton and drawn
 * by InfoPanelAdapter. The rows cover the app, SDK, session and device details, two action rows,
 * and the cached user attributes. They are rebuilt on each refresh, which runs when the view is
 * created and after log tracking is switched on. Panel actions come back through the listener
 * methods: sync and send-logs broadcast a request on the SDK's bus, and sync also closes the
 * hosting activity.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * The "App Info" page of power mode: the app, SDK and session details, the logs and sync actions,
 * and the user's attributes.
 */
public class CampaignListFragment extends Fragment implements InfoPanelAdapter.PanelActionListener {

    private ListView listView;

    /**
     * Row order is fixed: details first, then the two action rows, a "separator" marker row, the
     * "User Attributes" heading, and one row per cached attribute in the map's own iteration
     * order. String.valueOf shows a null getter result as the text "null" rather than failing.
     */
    private ArrayList<Pair<String, String>> buildItems() {
        ArrayList<Pair<String, String>> items = new ArrayList<>();
        SdkManager sdk = SdkManager.getInstance();
        items.add(new Pair<>("App Name", String.valueOf(sdk.getAppName())));
        items.add(new Pair<>("App Version", String.valueOf(sdk.getAppVersion())));
        items.add(new Pair<>("SDK Version", String.valueOf(sdk.getSdkVersion())));
        items.add(new Pair<>("User ID", String.valueOf(sdk.getAppUserId())));
        items.add(new Pair<>("Session ID", String.valueOf(sdk.getSessionId())));
        items.add(new Pair<>("Device", sdk.getDeviceModel() + " (Android " + sdk.getOsVersion() + ")"));
        items.add(new Pair<>("Sync app", "Upload the app's assets"));
        // The row text follows Logger.isEnabled(), so "Send the SDK logs" appears only once
        // tracking is on.
        items.add(new Pair<>("WalkMe Logs", Logger.isEnabled() ? "Send the SDK logs" : "Start Tracking SDK Logs"));
        items.add(new Pair<>("separator", ""));
        items.add(new Pair<>("User Attributes", ""));
        // If reading the attributes fails, the error is logged and the rows built so far are still
        // returned, so the page shows without attributes.
        try {
            Map<String, Object> attributes = sdk.getAttributes().getCachedAttributes();
            if (attributes != null) {
                for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                    items.add(new Pair<>(attribute.getKey(), String.valueOf(attribute.getValue())));
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return items;
    }

    private void refresh() {
        // Before onCreateView there is no list, so a refresh then does nothing.
        if (listView != null) {
            // A fresh adapter replaces the old one, so every refresh re-reads the SDK state.
            listView.setAdapter(new InfoPanelAdapter(listView.getContext(), buildItems(), this));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refresh();
        return listView;
    }

    @Override
    public void onSync() {
        BroadcastHub.getInstance().send("walkme.sdk.KEY_SYNC_APP", null);
        // The activity is closed only after the sync request is sent, and only if the fragment is
        // still attached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onSendLogs() {
        BroadcastHub.getInstance().send("walkme.sdk.KEY_SEND_LOGS", null);
    }

    @Override
    public void onTrackLogs() {
        // Logging is switched on for this run, and the "debug_from_pm" flag is stored. The refresh
        // then redraws the logs row with its send text.
        Logger.enabled = true;
        PromoStore.getInstance().putDefaultValue("WalkMeUser", "debug_from_pm", true);
        refresh();
    }
}
