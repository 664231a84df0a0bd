package abbi.io.abbisdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The states of the elements campaign rules speak of (ELEMENT_WAS_SHOWN, ELEMENT_IS_INTERACTED, ...),
 * by element id, with the styles and user context the server gives for them. Elements shown now are
 * reset when the screen changes.
 */
public class ElementStateManager {

    private static ElementStateManager instance;
    private final Map<String, ElementState> states = new HashMap<>();
    private final Map<String, JSONObject> styles = new HashMap<>();
    private final Map<String, JSONObject> contexts = new HashMap<>();
    private String currentView;

    private ElementStateManager() {
    }

    public static synchronized ElementStateManager getInstance() {
        if (instance == null) {
            instance = new ElementStateManager();
        }
        return instance;
    }

    public synchronized ElementState getElementState(String id) {
        return states.get(id);
    }

    private ElementState stateOf(String id) {
        ElementState state = states.get(id);
        if (state == null) {
            state = new ElementState(id);
            states.put(id, state);
        }
        return state;
    }

    /**
     * On a new screen no element is shown any more.
     */
    public synchronized void onCurrentViewChanged(String viewPath) {
        if (viewPath != null && viewPath.equals(currentView)) {
            return;
        }
        currentView = viewPath;
        for (ElementState state : states.values()) {
            state.setCurrentlyShown(false);
        }
    }

    /**
     * Keeps the style of each of the given elements (a style per element id in styles, or the same
     * style for all); the version says which revision the styles belong to.
     */
    public synchronized void applyStyles(List<String> ids, JSONObject elementStyles, int version) {
        if (ids == null || elementStyles == null) {
            return;
        }
        for (String id : ids) {
            JSONObject style = elementStyles.optJSONObject(id);
            styles.put(id, style != null ? style : elementStyles);
            stateOf(id);
        }
        Logger.logDebug("element styles applied to %d elements (revision %d)", ids.size(), version);
    }

    public synchronized void updateContext(String key, JSONObject data, int version) {
        if (key == null) {
            return;
        }
        contexts.put(key, data);
        Logger.logDebug("element context %s updated (revision %d)", key, version);
    }

    public synchronized void clear() {
        states.clear();
        styles.clear();
        contexts.clear();
        currentView = null;
    }
}
