/*
 * Messages reach the bridge on whatever thread calls postMessage or handleMessage, are posted to
 * the main looper, and dispatch routes each by its "type" string to the listeners registered for
 * it. Element listeners are looked up by the element key found in the message data, while click
 * and screen listeners get every message of their kind. The three registries are guarded by this
 * object's monitor, and dispatch iterates over copies of them. onBridgeUnloaded tells the screen
 * listeners, then empties all three registries, so later messages reach nobody.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.ViewLocationUtils;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The native end of the JS bridge injected in a web view: the page posts messages
 * {"type": ..., "data": ...} (through a message port, or the "WMJsBridgeInterface" JS object), and
 * they are handed on the main thread to the listeners of the tracked element ("elemKey"), of clicks
 * and of the screen's visible elements.
 */
public class WMJsBridgeInterface {

    /**
     * Its callbacks fire only for messages whose element key equals the key it was added under in
     * addElementListener.
     */
    public interface ElementListener {
        void onElementClicked(ElementInfo info);

        void onFrameChanged(ElementInfo info);

        void onVisibilityChanged(ElementInfo info);

        void onStateChanged(boolean isValid);

        void onFocusOut(ElementInfo info);

        void onElementEditorAction(ElementInfo info);
    }

    public interface ClickListener {
        void onElementClicked(ElementInfo info);
    }

    public interface ScreenListener {
        void onScreenElementClicked(String elementData);

        void onScreenChanged(String path);

        /**
         * Keyed by element key; the map holds every key listed in the one message.
         */
        void onScreenVisibilityChanged(HashMap<String, ElementVisibility> elements);

        void onUnloaded();
    }

    /** The visibility of one element of the page, as the page reported it. */
    public static class ElementVisibility {
        private final String key;
        private final int visibleState;

        public ElementVisibility(String key, int visibleState) {
            this.key = key;
            this.visibleState = visibleState;
        }

        public String getKey() {
            return key;
        }

        /** -1 gone, 0 hidden, 1 visible. */
        public int getVisibleState() {
            return visibleState;
        }

        public boolean isVisible() {
            return visibleState == 1;
        }
    }

    /**
     * Held weakly so the bridge does not keep the web view alive; toInfo hands the reference
     * itself to ViewLocationUtils.
     */
    private final WeakReference<WebView> webViewRef;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A key's list is dropped once its last listener is removed, so an unused key leaves no entry.
     */
    private final Map<String, List<ElementListener>> elementListeners = new HashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ScreenListener> screenListeners = new ArrayList<>();

    public WMJsBridgeInterface(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
    }

    /** Messages of pages that use the JS object instead of a message port. */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            // A string that is not a JSON object throws here and is only logged; nothing is
            // posted.
            handleMessage(new JSONObject(message));
        } catch (Exception e) {
            Logger.logError("WMJsBridgeInterface: bad message " + e.getMessage());
        }
    }

    public void handleMessage(final JSONObject message) {
        if (message == null) {
            return;
        }
        // Posting instead of dispatching in place lets handleMessage return at once; messages are
        // dispatched later in the order they were posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(message);
            }
        });
    }

    private void dispatch(JSONObject message) {
        try {
            String type = message.optString("type");
            Object data = message.opt("data");
            // Missing data gives null; a JSON object or array gives its JSON text, which toInfo
            // and the screen listeners receive.
            String dataString = data != null ? data.toString() : null;
            // optString gives an empty string for a missing type, which falls through to the
            // default branch.
            switch (type) {
                // The same click goes to the click listeners first, then to the listeners of the
                // clicked element's key, then as raw data to the screen listeners.
                case "elementClicked": {
                    ElementInfo info = toInfo(dataString);
                    for (ClickListener listener : clickListeners()) {
                        listener.onElementClicked(info);
                    }
                    for (ElementListener listener : listenersOf(info.getKey())) {
                        listener.onElementClicked(info);
                    }
                    for (ScreenListener listener : screenListeners()) {
                        listener.onScreenElementClicked(dataString);
                    }
                    break;
                }
                case "screenChanged": {
                    // the page's path (its url)
                    String path = data instanceof JSONObject ? ((JSONObject) data).optString("path", null) : dataString;
                    // For example "data":"/home" gives "/home", while {"data":{}} gives a null
                    // path.
                    for (ScreenListener listener : screenListeners()) {
                        listener.onScreenChanged(path);
                    }
                    break;
                }
                case "frameChanged": {
                    ElementInfo info = toInfo(dataString);
                    for (ElementListener listener : listenersOf(info.getKey())) {
                        listener.onFrameChanged(info);
                    }
                    break;
                }
                case "visibilityChanged": {
                    ElementInfo info = toInfo(dataString);
                    for (ElementListener listener : listenersOf(info.getKey())) {
                        listener.onVisibilityChanged(info);
                    }
                    break;
                }
                case "stateChanged": {
                    // Listeners are chosen by "elemKey" read directly, not through ElementInfo; a
                    // missing "isValid" counts as valid, and null data makes the JSONObject
                    // constructor throw, which is caught below.
                    JSONObject json = data instanceof JSONObject ? (JSONObject) data : new JSONObject(dataString);
                    boolean isValid = json.optBoolean("isValid", true);
                    for (ElementListener listener : listenersOf(json.optString("elemKey"))) {
                        listener.onStateChanged(isValid);
                    }
                    break;
                }
                case "focusOut": {
                    ElementInfo info = toInfo(dataString);
                    for (ElementListener listener : listenersOf(info.getKey())) {
                        listener.onFocusOut(info);
                    }
                    break;
                }
                case "editorAction": {
                    ElementInfo info = toInfo(dataString);
                    for (ElementListener listener : listenersOf(info.getKey())) {
                        listener.onElementEditorAction(info);
                    }
                    break;
                }
                case "screenVisibilityChanged": {
                    // For example {"btn":1,"img":-1} gives two entries, one visible and one gone;
                    // a value that is not a number reads as 0, hidden.
                    JSONObject json = data instanceof JSONObject ? (JSONObject) data : new JSONObject(dataString);
                    HashMap<String, ElementVisibility> elements = new HashMap<>();
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        elements.put(key, new ElementVisibility(key, json.optInt(key)));
                    }
                    for (ScreenListener listener : screenListeners()) {
                        listener.onScreenVisibilityChanged(elements);
                    }
                    break;
                }
                default:
                    Logger.logDebug("WMJsBridgeInterface: unhandled message " + type);
                    break;
            }
        } catch (Exception e) {
            // An exception from parsing or from any listener ends the dispatch of that message, so
            // listeners after it in the loop are not called.
            Logger.logError("WMJsBridgeInterface: " + e.getMessage());
        }
    }

    private ElementInfo toInfo(String data) {
        // The element's frame comes with the window location of the web view, which lets
        // ElementInfo place the element on screen.
        return new ElementInfo(data, ViewLocationUtils.getWindowLocationOf(webViewRef));
    }

    /**
     * Copies are made under the lock, so a listener may add or remove listeners during a callback
     * without breaking the loop that called it; a null or unknown key gives an empty list.
     */
    private synchronized List<ElementListener> listenersOf(String key) {
        List<ElementListener> listeners = key != null ? elementListeners.get(key) : null;
        return listeners != null ? new ArrayList<>(listeners) : new ArrayList<ElementListener>();
    }

    private synchronized List<ClickListener> clickListeners() {
        return new ArrayList<>(clickListeners);
    }

    private synchronized List<ScreenListener> screenListeners() {
        return new ArrayList<>(screenListeners);
    }

    /** The page is gone: the screen listeners are told, and nothing is tracked any more. */
    public void onBridgeUnloaded() {
        // Runs on the caller's thread, not posted; messages already queued are still dispatched
        // afterwards but find the registries empty.
        for (ScreenListener listener : screenListeners()) {
            listener.onUnloaded();
        }
        clearListeners();
    }

    private synchronized void clearListeners() {
        elementListeners.clear();
        clickListeners.clear();
        screenListeners.clear();
    }

    /**
     * An unknown key counts 0, since empty lists are never kept in the map.
     */
    public synchronized int getElementListenersCount(String key) {
        List<ElementListener> listeners = elementListeners.get(key);
        return listeners != null ? listeners.size() : 0;
    }

    public synchronized void addElementListener(String key, ElementListener listener) {
        List<ElementListener> listeners = elementListeners.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            elementListeners.put(key, listeners);
        }
        // A listener already under this key is not added twice, but the same listener may sit
        // under several keys.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeElementListener(String key, ElementListener listener) {
        List<ElementListener> listeners = elementListeners.get(key);
        if (listeners != null) {
            listeners.remove(listener);
            // The empty list is removed so getElementListenersCount and later lookups see the key
            // as unused.
            if (listeners.isEmpty()) {
                elementListeners.remove(key);
            }
        }
    }

    public synchronized void addClickListener(ClickListener listener) {
        // Null and duplicate listeners are ignored, so each registered one is called once per
        // message.
        if (listener != null && !clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public synchronized void removeClickListener(ClickListener listener) {
        clickListeners.remove(listener);
    }

    public synchronized void addScreenListener(ScreenListener listener) {
        if (listener != null && !screenListeners.contains(listener)) {
            screenListeners.add(listener);
        }
    }

    public synchronized void removeScreenListener(ScreenListener listener) {
        screenListeners.remove(listener);
    }
}
