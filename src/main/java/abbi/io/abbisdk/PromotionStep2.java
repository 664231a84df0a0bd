/*
 * Models one step of a promotion: the elements it targets, the components that point to numbered
 * canvases of widgets, automation settings and the link to the following step. The JSON
 * constructor reads the server form. Depending on model version it parses components and canvases
 * or converts a legacy style and widgets layout. It then infers stepType and reads either one next
 * step id or, for step type 5, a map of next steps. The other constructor derives a step from an
 * existing one plus a new capture; it copies the canvases and keeps one element under key 0.
 * toJson writes the step back in the same keys.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionStep2 extends WMPromotionObject {

    /**
     * Set only by parseComponents when a tooltip component exists; used to infer stepType 1 when
     * the JSON gives none.
     */
    private boolean tooltipFlag;
    private boolean hasScroll = false;
    private boolean highlight;
    private String backcoverCta;
    private String filterView, connectedCampaign, viewId, groupId, validation, displayName,filterId;
    private long elementId;
    /**
     * Null when the step has no single next step; step type 5 uses nextStepMap instead.
     */
    private Integer nextStepId;
    private Integer stepUuid;
    private WalkthroughElement captureData;
    /**
     * state 2 or 3 blocks setState until reset. stepType codes checked in this class are 0 and 1
     * (basic), 2, 3 (wait), 4 (data), 5 (uses nextStepMap) and 6 (pending capture).
     */
    private int state, stepType;
    /**
     * Elements keyed by element id; getElement returns the one whose key equals elementId.
     */
    private HashMap<Long, Element> elements;
    /**
     * Maps canvas index to its widget set; each Component points into it through getCanvasIndex.
     */
    private HashMap<Integer, ComponentData> canvas;
    private List<Component> components;
    private JSONArray stepActions;
    private AnimationStyle animation;
    private ClickConfig automation;
    private HashMap<String, Integer> nextStepMap;
    private PromotionResolver.PromotionTarget campaign;

    /**
     * Derives a step for a new capture from an existing one. The canvases are copied, and unless
     * origin is 1, every widget goes through clearTranslatableFields before the first non-empty
     * text widget gets payload as its text. The target element is a copy of the source's, with
     * position, action and capture context taken from capture.
     */
    public PromotionStep2(PromotionStep2 promotionStep, WalkthroughElement capture, String payload, int origin) {
        this.mCls = promotionStep.getCls();
        this.mTrigger = promotionStep.getTrigger();
        // Taken from the tracker's current view, not from the source step.
        this.filterView = EventTracker.getInstance().getCurrentView();
        this.viewId = promotionStep.getViewId();

        this.canvas = copyCanvas(promotionStep.getCanvas());
        if (origin != 1) {
            initCanvasWidgets(this.canvas);
        }

        // The same list object as the source's. It must be set before findFirstText, which walks
        // it to find a text widget in the copied canvas.
        this.components = promotionStep.getComponents();

        this.groupId = promotionStep.getGroupId();
        this.validation = promotionStep.getValidation();
        this.mCap = promotionStep.getCap();
        this.tooltipFlag = promotionStep.hasTooltip();
        this.highlight = promotionStep.isHighlight();
        this.captureData = capture;
        this.state = promotionStep.getState();
        // The source's getElement must return an element here, since the copy constructor reads
        // its fields.
        Element copiedElement = new Element(promotionStep.getElement());
        copiedElement.setCapturePosition(capture.getPosition());
        copiedElement.setAction(capture.getAction());
        copiedElement.setPayload(new CaptureContext(capture.getElement()));

        // Searches the copied canvas, so setting the text does not touch the source step. It runs
        // after initCanvasWidgets has processed the same canvases.
        Widget firstWidget = findFirstText();

        if (firstWidget != null && origin != 1) {
            firstWidget.setText(payload);
        }

        // elementId is never assigned in this constructor and stays 0, which matches the 0L key,
        // so getElement returns the copied element.
        elements = new HashMap<>();
        elements.put(0L, copiedElement);
        stepType = promotionStep.getStepType();
        // Automation is rebuilt only when the source's config is enabled; the new config is always
        // enabled and takes the delay, pause and tap effect from the source.
        if (promotionStep.hasAutomation()) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("enabled", true);
                obj.put("delay", promotionStep.getAutomationDelay());
                obj.put("paused", promotionStep.isAutomationPaused());
                obj.put("tap_effect", promotionStep.hasTapEffect());
                this.automation = new ClickConfig(obj);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }

        this.stepUuid = promotionStep.getStepUuid();
        this.nextStepId = promotionStep.getNextStepId();
        // A new map with the same entries, or null when the source has none.
        this.nextStepMap = promotionStep.getNextStepMap() != null ? new HashMap<>(promotionStep.getNextStepMap()) : null;
    }

    /**
     * Returns the first text widget with non-empty text in the canvas of a tooltip or promotion
     * component, in component list order, or null if there is none. A component whose canvas index
     * has no canvas entry makes this throw.
     */
    private Widget findFirstText() {
        for (Component component : getComponents()) {
            if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION) {
                int canvasId = component.getCanvasIndex();
                for (Widget widget : getCanvas().get(canvasId).getWidgets()) {
                    if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {
                        return widget;
                    }
                }
            }
        }
        return null;
    }

    private void initCanvasWidgets(HashMap<Integer, ComponentData> canvas) {
        for (Map.Entry<Integer, ComponentData> entry : canvas.entrySet()) {
            if (entry.getValue().getWidgets() != null) {
                for (int y = 0; y < entry.getValue().getWidgets().size(); y++) {
                    entry.getValue().getWidgets().get(y).clearTranslatableFields();
                }
            }
        }
    }

    /**
     * Fills nextStepMap, which must already exist, from next_step_map; a value that is -1 or not
     * an int is stored as null. Example: {yes: 4, no: "x"} gives yes to 4 and no to null. On an
     * error, the entries added so far stay.
     */
    private void parseNextStepMap(JSONObject jsonObject) {
        try {
            JSONObject object = jsonObject.optJSONObject("next_step_map");
            if (object != null) {
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    int value = object.optInt(key, -1);
                    nextStepMap.put(key, value != -1 ? value : null);
                }
            }
        } catch (Exception e) {
            Logger.logError("failed tp parse Next Step Map " + e.getMessage());
        }
    }

    /**
     * Returns a new map with the same keys and a new ComponentData for each one, built by its copy
     * constructor.
     */
    private HashMap<Integer, ComponentData> copyCanvas(HashMap<Integer, ComponentData> canvas) {
        HashMap<Integer, ComponentData> newCanvas = new HashMap<>();
        for (HashMap.Entry<Integer, ComponentData> entry : canvas.entrySet()) {
            newCanvas.put(entry.getKey(), new ComponentData(entry.getValue()));
        }
        return newCanvas;
    }

    /**
     * Parses a step from its JSON in this order: elements, scalar fields, then components and
     * canvases (or the legacy conversion, which needs elementId already set), then stepType
     * inference, which needs tooltipFlag from parseComponents, and last the next step link.
     */
    public PromotionStep2(JSONObject promotionJsonObj, int modelVersion, long promoId) {
        super(promotionJsonObj);
        elements = new HashMap<>();
        JSONObject elementsJsonObj = promotionJsonObj.optJSONObject("elements");
        if (elementsJsonObj != null && elementsJsonObj.length() != 0) {
            Iterator<String> keysItr = elementsJsonObj.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                try {
                    // Keys are element ids; an entry that is not a JSON object is logged and
                    // skipped.
                    Long elemId = Long.valueOf(key);
                    JSONObject elementObj = elementsJsonObj.getJSONObject(key);
                    elements.put(elemId, new Element(elementObj, elemId));
                } catch (JSONException e) {
                    Logger.logError("Can't add element object from JSON - " + e.getMessage());
                }
            }
        }
        elementId = promotionJsonObj.optLong("elementid");
        filterView = promotionJsonObj.optString("filter_view");
        viewId = promotionJsonObj.optString("view_id");
        groupId = promotionJsonObj.optString("group_id");
        validation = promotionJsonObj.optString("validation");
        highlight = promotionJsonObj.optBoolean("is_highlight", false);
        filterId = promotionJsonObj.optString("filter_id", null);
        stepType = promotionJsonObj.optInt("stepType", -1);
        stepActions = promotionJsonObj.optJSONArray("step_actions");
        connectedCampaign = promotionJsonObj.optString("connected_campaign");
        // Uses text when it is non-empty, otherwise segmentDisplayName; toJson writes the result
        // back under segmentDisplayName.
        displayName = promotionJsonObj.optString(TextUtils.isEmpty(promotionJsonObj.optString("text")) ? "segmentDisplayName" : "text");

        JSONObject clickConfigJson = promotionJsonObj.optJSONObject("automation");

        automation = null;
        if (clickConfigJson != null) {
            automation = new ClickConfig(clickConfigJson);
        }
        // A promoId of 0 keeps whatever the superclass constructor set.
        if (promoId != 0) {
            this.mPromotionId = promoId;
        }

        // Version 1 and above use the component and canvas model; 0 and below use the legacy style
        // and widgets layout.
        if (modelVersion >= 1.0) {
            parseComponents(promotionJsonObj);
            parseCanvas(promotionJsonObj);
        } else {
            parseLegacyModel(promotionJsonObj);
        }

        // When the JSON gives no stepType and there is at least one element, a tooltip component
        // makes the type 1 and its absence 0. Legacy steps never set tooltipFlag, so they get 0.
        if (stepType == -1 && elements.size() > 0) {
            stepType = tooltipFlag ? 1 : 0;
        }

        stepUuid = promotionJsonObj.optInt("step_uuid");

        // Type 5 keeps a map of next steps and leaves nextStepId null; other types read
        // next_step_id, and a missing value or -1 becomes null.
        if (stepType == 5) {
            nextStepMap = new HashMap<>();
            parseNextStepMap(promotionJsonObj);
        } else {
            nextStepId = promotionJsonObj.optInt("next_step_id", -1);
            if (nextStepId == -1) nextStepId = null;
        }

        try {
            JSONObject animObj = promotionJsonObj.optJSONObject("animation");
            animation = animObj != null ? new AnimationStyle(animObj) : null;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public boolean isPendingCaptureStep() {
        return stepType == 6;
    }

    public boolean isBasicStep() {
        return (stepType == 0) || (stepType == 1);
    }

    /**
     * True only with a config that reports enabled. isAutomationPaused and hasTapEffect return
     * false without one, while getAutomationDelay reads the delay even from a disabled config.
     */
    public boolean hasAutomation() {
        return automation != null && automation.isEnabled();
    }

    public boolean isAutomationPaused() {
        if (!hasAutomation()) return false;
        return automation.isPaused();
    }

    public boolean hasTapEffect() {
        if (!hasAutomation()) return false;
        return automation.isTapEffect();
    }

    public int getAutomationDelay() {
        return automation != null ? automation.getDelay() : 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public AnimationStyle getAnimation() {
        return animation;
    }

    public JSONArray getStepActions() {
        return stepActions;
    }

    public Integer getStepUuid() {
        return stepUuid;
    }

    public HashMap<String, Integer> getNextStepMap() {
        return nextStepMap;
    }

    public Integer getNextStepId() {
        return nextStepId;
    }

    /**
     * Prefers displayName; otherwise runs the same search as findFirstText and returns the
     * widget's text. Any exception is logged and an empty string is returned.
     */
    public String getDisplayText() {
        try {
            if (!TextUtils.isEmpty(getDisplayName())) {
                return getDisplayName();
            }

            for (Component component : getComponents()) {
                if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION) {
                    int canvasId = component.getCanvasIndex();
                    for (Widget widget : getCanvas().get(canvasId).getWidgets()) {
                        if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {
                            return widget.getText();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return "";
    }

    public String getConnectedCampaign() {
        return connectedCampaign;
    }

    /**
     * Resolves connectedCampaign on the first call and caches it; a null result is tried again on
     * the next call. The JSON constructor gives an empty string when the key is missing, while the
     * copy constructor leaves it null, so copies never resolve.
     */
    public PromotionResolver.PromotionTarget getCampaign() {
        if (this.campaign == null && this.connectedCampaign != null) {
            this.campaign = PromotionResolver.resolvePromotion(this.connectedCampaign);
        }
        return this.campaign;
    }

    /**
     * States 2 and 3 are final; once either is reached, setState is ignored until reset puts the
     * step back to 0.
     */
    public void setState(int state) {
        if (this.state != 2 && this.state != 3) {
            this.state = state;
        }
    }

    public void setAutomationPaused(boolean value) {
        try {
            if (automation != null) {
                this.automation.setPaused(value);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void setStepType(int stepType) {
        this.stepType = stepType;
    }

    /**
     * Creates an empty ClickConfig first if there is none, so the flag is always stored.
     */
    public void setAutomationEnabled(boolean value) {
        try {
            if (automation == null) {
                this.automation = new ClickConfig(new JSONObject());
            }
            this.automation.setEnabled(value);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    public boolean hasState() {
        return state != 0;
    }

    /**
     * Clears the capture and sets state to 0; this is the only way out of states 2 and 3.
     */
    public void reset() {
        captureData = null;
        state = 0;
    }

    /**
     * Widgets of the first promotion component's canvas, or null when there is no promotion
     * component.
     */
    public List<Widget> getPromotionWidgets() {
        for (Component component : components) {
            if (component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION) {
                return canvas.get(component.getCanvasIndex()).getWidgets();
            }
        }
        return null;
    }

    /**
     * Finds the first active promotion, tooltip or scroll component in list order and returns its
     * canvas style, or null. parseComponents makes scroll components inactive, so they count only
     * once something sets them active again.
     */
    public JSONObject getActiveComponentJson() {
        int activeCanvasId = -1;
        for (Component component : components) {
            if (component.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION || component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == Component.ComponentType.COMPONENT_TYPE_SCROLL) {
                if (component.isActive()) {
                    activeCanvasId = component.getCanvasIndex();
                    break;
                }
            }
        }
        if (activeCanvasId != -1) {
            return canvas.get(activeCanvasId).getStyle();
        } else {
            return null;
        }
    }

    /**
     * Builds components from the components object; a tooltip sets tooltipFlag, and a scroll sets
     * hasScroll and is made inactive. List order follows the JSON key iteration, and toJson writes
     * the components under keys 0 to n-1 in that order.
     */
    private void parseComponents(JSONObject promotionJsonObj) {
        components = new ArrayList<>();
        JSONObject componentsJsonObj = promotionJsonObj.optJSONObject("components");
        if (componentsJsonObj != null && componentsJsonObj.length() != 0) {
            Iterator<String> keysItr = componentsJsonObj.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                try {
                    JSONObject componentObj = componentsJsonObj.getJSONObject(key);
                    Component component = new Component(componentObj);
                    if (component.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                        tooltipFlag = true;
                    } else if (component.getType() == Component.ComponentType.COMPONENT_TYPE_SCROLL) {
                        hasScroll = true;
                        component.setActive(false);
                    }
                    components.add(component);
                } catch (JSONException e) {
                    Logger.logError("Can't add component object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Sorts the keys with ViewUtils2.numericKeyComparator, then builds each canvas with the
     * promotion id and its integer key; an entry that is not a JSON object is logged and skipped.
     */
    private void parseCanvas(JSONObject json) {
        canvas = new HashMap<>();
        JSONObject canvasObjsJson = json.optJSONObject("canvas");

        if (canvasObjsJson != null && canvasObjsJson.length() != 0) {
            ArrayList<String> keys = new ArrayList<>();

            Iterator<String> keysItr = canvasObjsJson.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                if (key != null) keys.add(key);
            }
            Collections.sort(keys, ViewUtils2.numericKeyComparator());


            for (String key : keys) {
                try {
                    JSONObject widgetObj = canvasObjsJson.getJSONObject(key);
                    ComponentData wSet = new ComponentData(widgetObj, getPromotionId(), Integer.parseInt(key));
                    canvas.put(Integer.valueOf(key), wSet);
                } catch (JSONException e) {
                    Logger.logError("Can't add canvas object from JSON - " + e.getMessage());
                }
            }
        }
    }

    // Converts the older style/widgets layout into components and canvases
    private void parseLegacyModel(JSONObject json) {
        // Produces at most two canvases. With a back cover, canvas 0 holds either a mask (the
        // first widget's style and the step's elementId) or a plain back cover, and the promotion
        // is canvas 1; without one, the promotion is canvas 0. The promotion canvas takes the
        // whole style and every widget, including a leading mask widget.
        try {
            this.components = new ArrayList<>();
            this.canvas = new HashMap<>();

            JSONObject styleJson = json.optJSONObject("style");
            List<Widget> legacyWidgets = new ArrayList<>();
            JSONObject widgetsJsonObj = json.optJSONObject("widgets");

            if (widgetsJsonObj != null && widgetsJsonObj.length() != 0) {
                ArrayList<String> keys = new ArrayList<>();
                Iterator<String> keysItr = widgetsJsonObj.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    if (key != null) keys.add(key);
                }
                // Widgets are ordered with the same comparator as canvas keys, so
                // legacyWidgets.get(0) is the first by that order.
                Collections.sort(keys, ViewUtils2.numericKeyComparator());

                for (String key : keys) {
                    try {
                        JSONObject widgetObj = widgetsJsonObj.getJSONObject(key);
                        Widget widget = WidgetFactory.create(widgetObj, getPromotionId());
                        legacyWidgets.add(widget);
                    } catch (Exception e) {
                        Logger.logError("Can't add widget object from JSON - " + e.getMessage());
                    }
                }
            }

            Widget firstWidget = legacyWidgets.isEmpty() ? null : legacyWidgets.get(0);
            ElementProperties elementProperties = ViewStyleParser.parseViewStyle(styleJson);
            ComponentData mCanvas = null;
            if (elementProperties.shouldShowBackCover()) {
                JSONObject canvasJson;
                Component.ComponentType type;
                long elemId = 0;
                if (firstWidget != null && firstWidget.getType().equals("mask")) {
                    type = Component.ComponentType.COMPONENT_TYPE_MASK;
                    elemId = elementId;
                    canvasJson = firstWidget.getStyle();
                } else {
                    type = Component.ComponentType.COMPONENT_TYPE_BACKCOVER;
                    canvasJson = new JSONObject();
                }
                mCanvas = new ComponentData(canvasJson, null, 0);
                Component component = new Component(elemId, type, 0, false);
                components.add(component);
                canvas.put(0, mCanvas);
            }



            // Example: with a back cover the result is {0: mask or back cover, 1: promotion};
            // without one it is {0: promotion}.
            int canvasIndex = mCanvas == null ? 0 : 1;
            Component component = new Component(elementId, Component.ComponentType.COMPONENT_TYPE_PROMOTION, canvasIndex, false);
            mCanvas = new ComponentData(styleJson, legacyWidgets, 0);
            components.add(component);
            canvas.put(canvasIndex, mCanvas);

            // Only the legacy conversion sets backcoverCta; steps with model version 1 or above
            // leave it null.
            backcoverCta = json.optString("backcover_cta");
        } catch (Exception e) {
            Logger.logError("Parse to new model failed with exception: " + e.getMessage());
        }
    }

    public Element getElement() {
        // Null when there are no elements or none is keyed by elementId.
        return !elements.isEmpty() ? elements.get(elementId) : null;
    }

    public long getElementId() {
        return elementId;
    }

    public String getFilterView() {
        return filterView;
    }

    public String getViewId() {
        return viewId;
    }

    public HashMap<Integer, ComponentData> getCanvas() {
        return canvas;
    }

    public List<Component> getComponents() {
        return components;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getValidation() {
        return validation;
    }

    public boolean hasTooltip() {
        return tooltipFlag;
    }

    public boolean hasScroll() {
        return hasScroll;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public int getState() {
        return state;
    }

    public String getBackcoverCta() {
        return backcoverCta;
    }

    public int getStepType() {
        return stepType;
    }

    public String getFilterId() {
        return filterId;
    }

    public boolean isWaitStep() {
        return stepType == 3;
    }

    public boolean isStepType2() {
        return stepType == 2;
    }

    public boolean isDataStep() {
        return stepType == 4;
    }

    /**
     * Starts from the superclass JSON and adds the step fields; promotion_id, type and showEdit
     * are fixed values. An exception, such as a non-numeric viewId in Integer.valueOf, is logged,
     * and the object built so far is returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj = super.toJson();
            if (!TextUtils.isEmpty(viewId)) {
                jObj.put("view_id", Integer.valueOf((viewId)));
            }

            if (elements != null && elements.get(elementId) != null) {
                jObj.put("elementid", elements.get(elementId).getElementId());
            }
            jObj.put("type", 0);
            jObj.put("showEdit", false);

            // width and height come from the canvas with both values non-empty that the map
            // iteration reaches last.
            if (canvas != null && canvas.entrySet().iterator().hasNext()) {
                ComponentData tempWSet = null;
                for (HashMap.Entry<Integer, ComponentData> entry : canvas.entrySet()) {
                    if (entry.getValue().getStyle() != null && !TextUtils.isEmpty(entry.getValue().getStyle().optString("width")) && !TextUtils.isEmpty(entry.getValue().getStyle().optString("height"))) {
                        tempWSet = entry.getValue();
                    }
                }
                if (tempWSet != null) {
                    jObj.put("width", tempWSet.getStyle().optString("width"));
                    jObj.put("height", tempWSet.getStyle().optString("height"));
                }
            }

            jObj.put("promotion_id", 0);
            jObj.put("stepType", stepType);
            jObj.put("is_highlight", highlight);
            if (filterView != null) {
                jObj.put("filter_view", filterView);
            }

            if (filterId != null) {
                jObj.put("filter_id", filterId);
            }

            if (displayName != null) {
                jObj.put("segmentDisplayName", displayName);
            }

            // Only the current element is written, keyed by its id, even if the map holds several.
            if (elements != null && elements.get(elementId) != null) {
                JSONObject elemsJObj = new JSONObject();
                elemsJObj.put(String.valueOf(elements.get(elementId).getElementId()), elements.get(elementId).toJson());
                jObj.put("elements", elemsJObj);
            }

            if (stepActions != null) {
                jObj.put("step_actions", stepActions);
            }

            if (components != null) {
                JSONObject componentsJObj = new JSONObject();
                // Components are keyed by list position, not by the keys they were parsed from.
                for (int i = 0; i < components.size(); i++) {
                    componentsJObj.put(String.valueOf(i), components.get(i).toJson());
                }
                jObj.put("components", componentsJObj);
            }

            if (canvas != null) {
                JSONObject canvasJObj = new JSONObject();
                for (HashMap.Entry<Integer, ComponentData> entry : canvas.entrySet()) {
                    ComponentData wSet = entry.getValue();
                    canvasJObj.put(String.valueOf(entry.getKey()), wSet.toJson());
                }
                jObj.put("canvas", canvasJObj);
            }

            if (captureData != null) {
                jObj.put("capture_data", captureData.toJson());
            }
            if (automation != null) {
                jObj.put("automation", automation.toJson());
            }
            jObj.put("step_uuid", stepUuid);

            // A single next_step_id takes priority, and the map is written only when nextStepId is
            // null. Null map values leave their keys out, since org.json drops a key that is put
            // with null.
            if (nextStepId != null) {
                jObj.put("next_step_id", nextStepId);
            } else if (nextStepMap != null) {
                JSONObject nextStepMapJson = new JSONObject();
                for (Map.Entry<String, Integer> entry : nextStepMap.entrySet()) {
                    nextStepMapJson.put(entry.getKey(), entry.getValue());
                }
                jObj.put("next_step_map", nextStepMapJson);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return jObj;
    }
}
