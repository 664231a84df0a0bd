/*
 * Turns the server's campaign payload into promotion objects and starts the promotion manager once
 * all of them are handled. The constructor reads the app context and the campaign list, keeps
 * campaigns that may still be shown or that carry an API trigger key, and builds each one from
 * cached content or from a server request. Each result goes into the launcher, happy-moment or
 * static list and is indexed by id, priority and event key, while linked promotions and assets are
 * preloaded through a shared id set. errorCount counts finished campaigns; when it reaches the
 * total, the cache is saved and the manager is started.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionLoader {

    /**
     * Built from the "__ctx__" object of the payload and handed to the promotion manager when
     * loading finishes.
     */
    private AppConfig context;
    /**
     * Counts every campaign whose load has ended, successfully or not, and is compared with the
     * campaign total to detect the last one. It is only changed under this object's lock, because
     * answers arrive on request threads.
     */
    private int errorCount;
    /**
     * Raw content of every loaded campaign and linked promotion; savePromotionCache writes all of
     * it under "PROMOTION_CONTENT", keyed by each entry's "promotion_id".
     */
    private List<JSONObject> promotionContentList = new ArrayList<>();
    /**
     * Maps an onboarding list's widget-uuid-to-completion-goal map to the promotion that owns it;
     * HashMap keys compare by content, so two lists with identical entries share one slot.
     */
    private final Map<Map<String, String>, Long> onboardingGoals = new HashMap<>();
    /**
     * Promotions grouped by the tag of their event data; one tag can hold several promotions.
     */
    private final Map<String, List<WMPromotionObject>> promotionsByKey = new HashMap<>();
    /**
     * Filled by indexByPriority, with the int priority widened to a long key.
     */
    private final LongSparseArray<List<WMPromotionObject>> promotionsByPriority = new LongSparseArray<>();
    /**
     * Holds both campaigns and linked promotions; a later put with the same id replaces the
     * earlier object.
     */
    private final LongSparseArray<WMPromotionObject> promotionsById = new LongSparseArray<>();
    /**
     * Filled by the constructor, which keys each list by the promotion priority carried in its
     * states, not by an id.
     */
    private final LongSparseArray<List<PromotionState>> statisticsById = new LongSparseArray<>();
    /**
     * The happy-moment and static lists only take campaigns under their capping limit, while the
     * launcher list takes launcher-kind campaigns whatever their trigger; all three are sorted by
     * descending priority once every campaign is processed.
     */
    private final List<WMPromotionObject> happyMomentPromotions = new ArrayList<>();
    private final List<WMPromotionObject> staticPromotions = new ArrayList<>();
    private final List<WMPromotionObject> launcherPromotions = new ArrayList<>();

    // Acts as the main initializer would. Takes a data json
    PromotionLoader(JSONObject data, boolean triggerImmediate) throws Exception {
        // getJSONObject throws when "__ctx__" is absent, so the constructor fails before any
        // campaign is read.
        JSONObject ctx = data.getJSONObject("__ctx__");

        this.context = new AppConfig(ctx);
        // The context is pushed and the sample rate applied before campaigns load, so both are in
        // place before the manager can start.
        sendUserContext();
        applySampleRate();

        // A missing "*" array takes the else branch at the end, which only announces that fetching
        // is done.
        final JSONArray campaigns = data.optJSONArray("*");
        if (campaigns != null) {
            List<JSONObject> campaignsData = new ArrayList<>();
            StringBuilder logMessage = new StringBuilder();

            logMessage.append("List of campaigns received:\n");
            // Each campaign is logged with its position, counted from 1, and kept in server order.
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject current = campaigns.getJSONObject(i);
                String message = describeCampaign(i, current);
                logMessage.append(message);
                campaignsData.add(current);
            }
            // Nothing is logged for an empty array.
            if (!campaignsData.isEmpty()) {
                Logger.logInfo(logMessage.toString());
            }
            // Two selections come from the full list: campaigns still allowed by their status, cap
            // and interval, and campaigns carrying a non-empty API trigger "key". Their union is
            // loaded, so a keyed campaign is kept even when its cap is reached.
            List<JSONObject> forDisplay = filterDisplayable(campaignsData);
            List<JSONObject> waitingForTrigger = filterTriggerKeyed(campaignsData);
            List<JSONObject> expose = mergeUnique(forDisplay, waitingForTrigger);

            // With nothing to load, the manager is not started here; the data-fetched broadcast
            // alone ends the wait.
            if (expose.isEmpty()) {
                notifyDataFetched();
            } else if (triggerImmediate && !StateManager.getInstance().isPaused()) {
                processCachedList(expose);
            } else {
                fetchAll(expose);
            }

            // Only happy-moment promotions already processed when this line runs contribute. After
            // fetchAll, that means only those taken from the cache synchronously; campaigns still
            // waiting on a request add nothing.
            List<PromotionState> states = buildStatistics(data);
            if (states == null) {
                Logger.logError("init() stopped. tempURIHistoricalData=null.");
                return;
            }

            // States are grouped under their promotion priority, and a state already present in
            // its group is not added again.
            for (PromotionState stateErm : states) {
                addStatistic(stateErm.getPriority(), stateErm);
            }

        } else {
            notifyDataFetched();
        }
    }

    /**
     * Builds one log entry per campaign. A missing "cap" reads as 1 and -1 reads as unlimited. For
     * example, index 0, id 42, cap 3, key "buy", priority 2, seen once gives "1. Campaign 42 with
     * impression limit 3 with API trigger key buy with priority 2 was seen 1 times". Extra lines
     * follow when the campaign expired in an earlier session or has triggered CTAs.
     */
    private String describeCampaign(int index, JSONObject campaign) {
        StringBuilder log = new StringBuilder();
        Long id = campaign.optLong("_id");
        int limitRaw = campaign.optInt("cap", 1);
        String limitDesc = limitRaw == -1 ? "unlimited impressions" : "impression limit " + limitRaw;
        log.append(index + 1);
        log.append(". \tCampaign ");
        log.append(id);
        log.append(" with ");
        log.append(limitDesc);
        String key = campaign.optString("key");
        log.append(TextUtils.isEmpty(key) ? "" : " with API trigger key " + key);
        int priority = campaign.optInt("priority", 1);
        log.append(" with priority " + priority);
        int seenTimes = PromoStore.getInstance().getImpressionCount(id);
        log.append(" was seen ");
        log.append(seenTimes);
        log.append(" times\n");
        if (EventTracker.getInstance().isPromoExpired(id)) {
            log.append("\tCampaign ");
            log.append(id);
            log.append(" was seen in a previous session\n");
        }
        ArrayList<String> triggeredCtas = CtaTriggerTracker.getInstance().getTriggeredCtas(id);
        if (!triggeredCtas.isEmpty()) {
            log.append("\tCampaign ");
            log.append(id);
            log.append(" was interacted by these CTAs: ");
            log.append(triggeredCtas);
            log.append("\n");
        }
        return log.toString();
    }

    /**
     * Keeps campaigns whose "key" is non-empty; optString gives an empty string for a missing key,
     * so those campaigns are dropped.
     */
    private List<JSONObject> filterTriggerKeyed(List<JSONObject> campaignsData) {
        List<JSONObject> keyed = new ArrayList<>();
        for (JSONObject campaign : campaignsData) {
            String key = campaign.optString("key");
            if (!TextUtils.isEmpty(key)) {
                keyed.add(campaign);
            }
        }
        return keyed;
    }

    /**
     * Both inputs hold the same JSONObject instances from campaignsData, and JSONObject does not
     * override equals, so a campaign found in both lists appears once. The HashSet does not keep
     * input order, so the load order is not the server order.
     */
    private List<JSONObject> mergeUnique(List<JSONObject> forDisplay, List<JSONObject> waitingForTrigger) {
        Set<JSONObject> resultSet = new HashSet<>();
        resultSet.addAll(forDisplay);
        resultSet.addAll(waitingForTrigger);
        return new ArrayList<>(resultSet);
    }

    // Builds the per-URI CTR statistics of the happy moment promotions.
    private List<PromotionState> buildStatistics(JSONObject error) {
        List<PromotionState> states = new LinkedList<>();
        for (WMPromotionObject happyMomentPromotion : this.happyMomentPromotions) {

            try {
                // The data object holds one entry per happy-moment promotion id, each mapping a
                // URI to an object with "ctr" and "median". getJSONObject throws for a missing id;
                // the catch logs it and moves on to the next promotion.
                JSONObject item = error.getJSONObject("" + happyMomentPromotion.getPromotionId());
                if (item == null) {
                    return states;
                }

                Iterator<String> tmpIterator = item.keys();
                while (tmpIterator.hasNext()) {
                    String uri = tmpIterator.next();
                    JSONObject statisticsData = item.getJSONObject(uri);
                    if (statisticsData != null) {
                        // optDouble returns NaN for a missing field, so such a state carries NaN
                        // values.
                        double currentCTR = statisticsData.optDouble("ctr");
                        double medianCTR = statisticsData.optDouble("median");
                        // Each state carries its promotion's priority, which the constructor uses
                        // as the grouping key.
                        states.add(new PromotionState(uri, currentCTR, medianCTR, happyMomentPromotion.getPriority()));
                    }
                }


            } catch (Exception e) {
                Logger.logError("===ERR generateURIStaticalList : " + e.getLocalizedMessage());
            }

        }

        return states;

    }

    /**
     * Returns one promotion's cached content from "PROMOTION_CONTENT", or null when it is not
     * cached or loading the store throws.
     */
    private JSONObject getCachedPromotionContent(String promoId) {
        try {
            JSONObject promotionContent = ConfigStore.getInstance().loadJson("PROMOTION_CONTENT");
            return promotionContent.optJSONObject(promoId);
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Copies campaign-list fields onto a fetched content object, then changes and returns that
     * same object. Scalar fields always overwrite, taking the opt defaults (0, empty string,
     * false) when the campaign lacks them. "actions" is taken only when the content has none,
     * while "steps_filter" and "elements" replace the content's own only when the campaign has
     * them. A JSONException yields null.
     */
    public static JSONObject copyPromotionMetaData(JSONObject oldPromotion, JSONObject newPromotion) {
        try {
            newPromotion.put("cap", oldPromotion.optInt("cap"));
            newPromotion.put("priority", oldPromotion.optInt("priority"));
            newPromotion.put("trigger", oldPromotion.optInt("trigger"));
            newPromotion.put("type", oldPromotion.optInt("type"));
            newPromotion.put("_id", oldPromotion.optLong("_id"));
            newPromotion.put("name", oldPromotion.optString("name"));
            newPromotion.put("enabled", oldPromotion.optBoolean("enabled"));
            if (newPromotion.optJSONArray("actions") == null) {
                newPromotion.put("actions", oldPromotion.optJSONArray("actions"));
            }
            if (oldPromotion.optJSONObject("steps_filter") != null) {
                newPromotion.put("steps_filter", oldPromotion.optJSONObject("steps_filter"));
            }
            if (oldPromotion.optJSONObject("elements") != null) {
                newPromotion.put("elements", oldPromotion.optJSONObject("elements"));
            }
            return newPromotion;
        } catch (JSONException e) {
            Logger.logError("Problem inserting promotion meta data to promotion object: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only an "onboarding-list" group registers goals; any other widget is ignored. For promotion
     * 7, the user attribute "oblist_7" is set to 0 if absent, then each direct child's uuid maps
     * to its style's "completionGoal", or to an empty string. Groups nested inside the list are
     * not descended.
     */
    private void registerOnboardingGoals(long promotionId, Widget widget) {

        try {
            if (widget instanceof WidgetGroup && ((WidgetGroup) widget).getGroupType().equals("onboarding-list")) {

                // Initialise the list's user attribute when it is not set yet.
                if (SdkManager.getInstance().getAttributes().getAttribute(String.format("oblist_%d", promotionId)) == null) {
                    ABBI.setUserAttribute(String.format("oblist_%d", promotionId), 0);
                }

                List<Widget> items = ((WidgetGroup) widget).getWidgets();
                Map<String, String> map = new HashMap<>();
                for (Widget item : items) {
                    map.put(item.getUuid(), item.getStyle().optString("completionGoal", ""));
                }
                onboardingGoals.put(map, promotionId);

            }
        } catch (Exception e) {
            Logger.logError("Failed to parse goals " + e.getMessage());
        }

    }

    /**
     * Returns the live array, so callers see later additions.
     */
    public LongSparseArray<List<PromotionState>> getStatistics() {
        return statisticsById;
    }

    /**
     * Creates the group on first use; a state the group already contains, by its equals, is
     * skipped.
     */
    private synchronized void addStatistic(long id, PromotionState state) {

        final List<PromotionState> tmpList = statisticsById.get(id);
        if (tmpList == null) {
            final List<PromotionState> newList = new ArrayList<>();
            newList.add(state);
            statisticsById.put(id, newList);
        } else if (!tmpList.contains(state)) {
            tmpList.add(state);
        }

    }

    /**
     * For one step, walks its widgets, including those nested in groups. It queues linked
     * promotions found in rich-text links and in each CTA, and loads image URLs of "img" widgets
     * and icon URLs of "btn" widgets. Any failure outside the inner tries is logged and ends the
     * walk for this step.
     */
    private void collectAssetUrls(PromotionStep2 step, Set<Long> used) {
        try {

            List<Widget> props = step.getPromotionWidgets();
            List<Widget> slideProperties = props != null ? new ArrayList<>(props) : new ArrayList<>();
            if (!slideProperties.isEmpty()) {
                List<Widget> allProps = flattenGroups(slideProperties);
                for (Widget prop : allProps) {
                    String cta = prop.getCta();
                    if (prop.getRichText() != null) {
                        try {
                            JSONArray ops = prop.getRichText().optJSONArray("ops");
                            if (ops != null) {
                                for (int i = 0; i < ops.length(); i++) {
                                    JSONObject loop = ops.getJSONObject(i);
                                    JSONObject attributes = loop.optJSONObject("attributes");
                                    // Only ops whose "attributes" has a non-empty "link" yield a
                                    // link; a failure while reading ops is logged and the widget's
                                    // CTA is still handled.
                                    if (attributes != null && !attributes.optString("link").isEmpty()) {
                                        collectLinkedPromotion(attributes.optString("link"), used);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.logError("failed to get link from rich text " + e.getMessage());
                        }
                    }
                    collectLinkedPromotion(cta, used);
                    if (prop.getType().equals("img")) {
                        String url = prop.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            // The null ImageView cast selects the loadImage overload that takes a
                            // view.
                            ElementRegistry.getInstance().loadImage(url, (ImageView) null);
                        }
                    } else if (prop.getType().equals("btn")) {
                        try {
                            // A button whose style lacks "icon" throws here, and the empty catch
                            // skips it without logging.
                            JSONObject icon = prop.getStyle().optJSONObject("icon");
                            String iconUrl = icon.optString("url");
                            if (!TextUtils.isEmpty(iconUrl)) {
                                ElementRegistry.getInstance().loadImage(iconUrl, (ImageView) null);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Error: %s" + e.getMessage());
        }
    }

    /**
     * Applies collectAssetUrls to every step of a walkthrough with one shared id set; a null step
     * list does nothing.
     */
    private void collectWalkthroughAssets(StepsPromotion promotion, Set<Long> used) {
        List<PromotionStep2> steps = promotion.getSteps();
        if (steps != null) {
            for (PromotionStep2 step : steps) {
                collectAssetUrls(step, used);
            }
        }
    }

    /**
     * Appends to the list for the promotion's event tag, creating the list on first use. Unlike
     * indexByPriority there is no duplicate check, so a promotion processed twice is listed twice.
     */
    private void indexByEventKey(WMPromotionObject promotion) {
        String key = promotion.getPromotionEventsData().getTag();
        if (promotionsByKey.containsKey(key)) {
            promotionsByKey.get(key).add(promotion);
        } else {
            List<WMPromotionObject> element = new LinkedList<>();
            element.add(promotion);
            promotionsByKey.put(key, element);
        }
    }

    /**
     * Groups promotions by priority, skipping one that is already in its group.
     */
    private synchronized void indexByPriority(Integer priority, WMPromotionObject promotion) {
        List<WMPromotionObject> temp = promotionsByPriority.get(priority.intValue());
        if (temp == null) {
            temp = new ArrayList<>();
            temp.add(promotion);
            promotionsByPriority.put(priority.intValue(), temp);
        } else if (!temp.contains(promotion)) {
            temp.add(promotion);
        }
    }

    /**
     * Handles promotion links and safe-start links; anything else, including null, is ignored. For
     * a promotion link ending in "promotion/123", the text after "promotion/" parses to 123, while
     * a safe-start link supplies its id through SafeStartParams. An id that does not parse becomes
     * 0 and, like any non-positive id, is dropped. The id enters the set before the fetch, so a
     * promotion reached twice, or through a loop of links, is requested only once.
     */
    private void collectLinkedPromotion(String link, Set<Long> set) {
        if (link != null && (CtaClickHandler.isPromotionLink(link) || CtaClickHandler.isSafeStartLink(link))) {
            PromotionStep.TriggerType eventType;
            String promotionIdRaw = "";
            final boolean isSafeplayCampaign = CtaClickHandler.isPromotionLink(link);

            if (isSafeplayCampaign) {
                eventType = PromotionStep.TriggerType.LINKED_PROMOTION;
                final String[] params = link.split("promotion/");
                if (params.length > 1) {
                    promotionIdRaw = params[1];
                }

            } else {
                eventType = PromotionStep.TriggerType.SAFE_START;
                final SafeStartParams spMini = new SafeStartParams(link);
                if (spMini.getPromotionId() != null) {
                    promotionIdRaw = spMini.getPromotionId();
                }
            }

            long promotionId;
            try {
                promotionId = Long.valueOf(promotionIdRaw);
            } catch (NumberFormatException e) {
                promotionId = 0L;
            }
            if (promotionId > 0L) {
                if (!set.contains(promotionId)) {
                    set.add(promotionId);
                    fetchLinkedPromotion(set, promotionId, eventType);
                }
            }
        }
    }
    /**
     * Requests a linked promotion. A successful answer is processed and cached; on error, the
     * cached content, if any, is processed instead and flagged as cached so the cache is not
     * rewritten. Both paths pass on the same id set, so links inside this promotion continue the
     * recursive walk.
     */
    private void fetchLinkedPromotion(final Set<Long> set, final long promotionId, final PromotionStep.TriggerType eventType) {
        try {
            // Use the cached revision id of the linked promotion if its content is cached, else "-1".
            JSONObject cachedContent = ConfigStore.getInstance().loadJson("PROMOTION_CONTENT");
            String revisionId = "-1";
            if (cachedContent != null) {
                JSONObject contentItem = cachedContent.optJSONObject(String.valueOf(promotionId));
                if (contentItem != null) {
                    revisionId = contentItem.optString("revision_id");
                }
            }

            EventTracker.getInstance().getPromotion(promotionId, revisionId, new ResponseCallback() {

                @Override
                public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                    processFetchedPromotion(response, set, promotionId, eventType, false);
                }

                @Override
                public void onError(JSONObject error) {
                    Logger.logError("Couldn't get promotion: %d", promotionId);
                    JSONObject promotion = getCachedPromotionContent(String.valueOf(promotionId));
                    if (promotion != null) {
                        processFetchedPromotion(promotion, set, promotionId, eventType, true);
                    }
                }
            });
        } catch (Exception e) {
            Logger.printException(e);
            Logger.logError("==ERR Failed to parse linked promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Loads one campaign from the list. When loadCachedPromotion finds cached content with the
     * same revision, it processes that content synchronously and this method returns; otherwise
     * the content is requested with revision "-1". totalPromotions is the size of the whole list,
     * so every path must add exactly one to errorCount.
     */
    private synchronized void fetchPromotion(final JSONObject origPromotion, final int totalPromotions) {
        try {
            final long promotionId = origPromotion.optLong("_id");

            if (loadCachedPromotion(promotionId, origPromotion, totalPromotions)) return;
            Logger.logDebug("promotion : " + promotionId + " has new revisionId, taking promotion from the server");

            EventTracker.getInstance().getPromotion(promotionId, "-1", new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
                    processServerPromotion(response, origPromotion, totalPromotions, false);
                }

                @Override
                public void onError(JSONObject obj) {
                    Logger.logError("getPromotionContent#httpCallCompletedWithError() error. res: " + (obj != null ? obj.toString() : "no json"));
                    synchronized (PromotionLoader.this) { // each campaign's answer comes on its own request's thread
                        errorCount++;
                        // A failed request counts as processed; if it is the last one, the cache
                        // is saved and the manager started without the sorting done in
                        // processServerPromotion.
                        if (errorCount == totalPromotions) {
                            savePromotionCache();
                            PromotionManager.getInstance().start(context);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.printException(e);
            Logger.logError("==ERR Failed to parse promotion" + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a linked promotion from its content. "_id" and "promotion_id" are both set to the
     * requested id, so the promotion can be found by that id and cached under it. It takes the
     * trigger type of the link that reached it and is indexed by id only, not by priority, key or
     * display list; its own assets and links are then walked with the shared set.
     */
    private synchronized void processFetchedPromotion(JSONObject response, Set<Long> set, long promotionId, PromotionStep.TriggerType eventType, boolean wasCached) {
        try {
            if (response != null) {

                response.put("_id", promotionId);
                response.put("promotion_id", promotionId);
                WMPromotionObject promotion = WMPromotionObject.promotionWithData(response);
                promotion.setPromotionId(promotionId);
                promotion.getPromotionEventsData().setTriggerType(eventType);
                promotionsById.put(promotionId, promotion);
                collectAssets(promotion, set);
                collectActionLinks(promotion, set);
                promotionContentList.add(response);
                if (!wasCached) {
                    savePromotionCache();
                }

            } else {
                Logger.logError("content promotion of id %s returned empty.", promotionId);
            }

        } catch (Exception e2) {
            Logger.logError("Get promotion data by ID error: " + e2.getLocalizedMessage());
        }

    }

    /**
     * Builds one campaign from its content and counts it. A null response, a successful build and
     * a thrown exception each add exactly one to errorCount. With 3 campaigns, the third call to
     * finish, whatever its outcome, sees 3 and runs the final step. On success, "promotion_id" is
     * set to the campaign's "_id" as a string and the campaign fields are copied over the content.
     */
    private synchronized void processServerPromotion(JSONObject response, JSONObject origPromotion, int totalPromotions, boolean wasCached) {
        if (response == null) errorCount++;
        else try {

            response.put("promotion_id", origPromotion.optString("_id"));
            JSONObject promotionWithMeta = copyPromotionMetaData(origPromotion, response);
            WMPromotionObject tmpPromotion = WMPromotionObject.promotionWithData(promotionWithMeta);

            // Launcher promotions needs to be handled diffrently than regular promotions
            if (tmpPromotion != null) {

                // Separated launcher promotion from static
                if (tmpPromotion.getCls() == PromotionKinds.PromotionKind.LAUNCHER) {
                    if (!launcherPromotions.contains(tmpPromotion)) {
                        launcherPromotions.add(tmpPromotion);
                    }
                }
                // Leave static promotions separated from HM promos
                else {

                    // Capped happy-moment and static campaigns, and campaigns with other triggers,
                    // stay out of the display lists but are still indexed below.
                    if (tmpPromotion.getTrigger() == PromotionKinds.Trigger.HAPPY_MOMENT
                            && !tmpPromotion.didReachCappingLimit()) {
                        happyMomentPromotions.add(tmpPromotion);
                    } else if (tmpPromotion.getTrigger() == PromotionKinds.Trigger.STATIC && !tmpPromotion.didReachCappingLimit()) {
                        staticPromotions.add(tmpPromotion);
                    }
                }
                //save assets url
                Set<Long> assetsPromotionIds = new HashSet<>();
                assetsPromotionIds.add(tmpPromotion.getPromotionId());
                indexByPriority(tmpPromotion.getPriority(), tmpPromotion);
                promotionsById.put(tmpPromotion.getPromotionId(), tmpPromotion);
                indexByEventKey(tmpPromotion);
                collectAssets(tmpPromotion, assetsPromotionIds);
                registerGoals(tmpPromotion);
                collectActionLinks(tmpPromotion, assetsPromotionIds);
                promotionContentList.add(response);

                Logger.logInfo("Campaign " + tmpPromotion.getPromotionId() + " was fetched from server:\nCampaign type - "
                        + tmpPromotion.getCls().getTypeName() + " ; Campaign trigger - " + tmpPromotion.getTrigger().getName() + "\n");
            }
            errorCount++;
        } catch (Exception e2) {
            Logger.logError("===ERR getPromotionContent " + e2.getLocalizedMessage());
            errorCount++;
        }

        // When all promotions were processed, inform the manager
        if (errorCount == totalPromotions) {
            // All three lists get descending priority order first; launcher-kind entries then
            // moved out of the static list are appended after the sorted launcher entries.
            sortByPriority(staticPromotions);
            sortByPriority(happyMomentPromotions);
            sortByPriority(launcherPromotions);
            try {
                for (Iterator<WMPromotionObject> it = staticPromotions.iterator(); it.hasNext(); ) {
                    WMPromotionObject promotion = it.next();
                    if (promotion != null && promotion.getCls() == PromotionKinds.PromotionKind.LAUNCHER) {
                        launcherPromotions.add(promotion);
                        it.remove();
                    }
                }
            } catch (Exception e) {
                Logger.logError("===ERR set launcher promotions " + e.getLocalizedMessage());
            }
            // Cached runs skip the save, as their content came from the cache.
            if (!wasCached) {
                savePromotionCache();
            }
            PromotionManager.getInstance().start(context);
        }
    }

    // Loads the promotion from the cache when its revisionId is the same as the stored version
    private boolean loadCachedPromotion(long promotionId, JSONObject origPromotion, int totalPromotions) {
        try {
            // The incoming campaign's "revision_id" is compared with the entry of the same id in
            // the stored campaign list ("PROMOTION_DATA", array "*"). A match whose content is
            // missing breaks out and returns false, so the campaign is requested from the server.
            // Any exception, such as a stored list without "*", also returns false.
            JSONObject config = ConfigStore.getInstance().loadJson("PROMOTION_DATA");

            if (config != null) {
                JSONArray promos = config.optJSONArray("*");
                JSONObject promoData = ConfigStore.getInstance().loadJson("PROMOTION_CONTENT");

                if (promoData != null) {
                    for (int i = 0; i < promos.length(); i++) {
                        JSONObject tmpPromotion = (JSONObject) promos.get(i);
                        long promotionIdPromo = tmpPromotion.optLong("_id");
                        String revisionIdPromo = tmpPromotion.optString("revision_id");
                        String revisionIdEtl = origPromotion.optString("revision_id");
                        if (promotionId == promotionIdPromo && revisionIdEtl.equals(revisionIdPromo)) {

                            Logger.logDebug("promotion : " + promotionId + " has the same revisionId, taking promotion from the cache");
                            JSONObject fetchedPromotion = promoData.optJSONObject(String.valueOf(promotionId));
                            if (fetchedPromotion == null) break;
                            processServerPromotion(fetchedPromotion, origPromotion, totalPromotions, true);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Failed to handle with cached promotion");
        }
        return false;
    }

    /**
     * Keeps the campaigns that may be shown now; in interactive mode every campaign is kept. A
     * missing "cap" means 1 and -1 means no limit (Integer.MAX_VALUE). A campaign with no stored
     * status is kept whatever its impressions; otherwise its last CTA decides. The list named
     * excluded holds the kept campaigns.
     */
    private List<JSONObject> filterDisplayable(List<JSONObject> campaignsData) {
        if (StateManager.getInstance().isInteractive()) {
            return campaignsData;
        }
        List<JSONObject> excluded = new ArrayList<>();

        campaign:
        for (JSONObject current : campaignsData) {
            long id = current.optLong("_id");
            int limit = current.optInt("cap", 1);
            limit = limit == -1 ? Integer.MAX_VALUE : limit;
            String period = "";
            int interval = 1;
            try {
                JSONObject frequency = current.optJSONObject("frequency");
                if (frequency != null) {
                    JSONObject between = frequency.optJSONObject("betweenSessions");
                    if (between != null) {
                        // Without "betweenSessions", interval stays 1 and period stays empty;
                        // these are the values passed to isPeriodPassed.
                        interval = between.optInt("interval");
                        period = between.optString("type");
                    }
                }
            } catch (Exception e) {
                Logger.logError("" + e.getMessage());
            }
            PromoStore store = PromoStore.getInstance();
            String lastAction = store.getPromoStatusValue(id);
            int seenTimes = store.getImpressionCount(id);

            if (lastAction != null) {
                switch (lastAction) {
                    case "abbi://never":
                        // do not display if user disabled campaign permanently.
                        Logger.logInfo(String.format("Campaign %s will not be shown because CTA never was tapped", id));
                        continue campaign;
                    case "abbi://maybe":
                        // user had marked to be shown after maybe time limit
                        if (!ExpiryCalculator.isMaybeTimeUp(id)) {
                            Logger.logInfo(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", id));
                            continue campaign;
                        } else if (seenTimes < limit) { // still within impression limit
                            break;
                        } else {
                            Logger.logInfo(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                            continue campaign;
                        }
                    case "abbi://ok":
                    case "abbi://close":
                    default: // There was an action and the campaigns is not in blocking list
                        if (seenTimes >= limit || !ExpiryCalculator.isPeriodPassed(id, interval, period)) {
                            Logger.logInfo(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                            continue campaign;
                        }
                        break;
                }
            }
            excluded.add(current);
        }

        return excluded;
    }

    public WMPromotionObject getPromotionById(long promotionId) {
        return promotionsById.get(promotionId);
    }

    /**
     * Registers onboarding goals from the top-level widgets of every step of a walkthrough, or of
     * the single step otherwise. A promotion that is neither a walkthrough nor a step throws on
     * the cast, and the error is logged.
     */
    private void registerGoals(WMPromotionObject promotion) {

        try {
            if (promotion.isWalkthrough()) {
                for (PromotionStep2 step2 : ((StepsPromotion) promotion).getSteps()) {
                    if (step2.getPromotionWidgets() != null) {
                        for (Widget widget : step2.getPromotionWidgets()) {
                            registerOnboardingGoals(promotion.getPromotionId(), widget);
                        }
                    }
                }
            } else {
                if (((PromotionStep2) promotion).getPromotionWidgets() != null) {
                    for (Widget widget : ((PromotionStep2) promotion).getPromotionWidgets()) {
                        registerOnboardingGoals(promotion.getPromotionId(), widget);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Failed to handle with OnBoarding Goals " + e.getMessage());
        }
    }

    /**
     * Starts one load per campaign, with the list size as the total; each load may finish at once
     * from the cache or later in a request callback.
     */
    private void fetchAll(List<JSONObject> relevantPromotions) {
        for (JSONObject promotion : relevantPromotions) {
            fetchPromotion(promotion, relevantPromotions.size());
        }

    }

    /**
     * Walkthroughs are walked step by step; any other promotion is treated as a single step.
     */
    public void collectAssets(WMPromotionObject promotion, Set<Long> set) {
        if (promotion.isWalkthrough()) {
            collectWalkthroughAssets((StepsPromotion) promotion, set);
        } else {
            collectAssetUrls((PromotionStep2) promotion, set);
        }

    }

    /**
     * Queues linked promotions from every action CTA, from the back-cover CTA of a single-step
     * promotion, and, for SWT promotions, from the connected campaign of each step whose type is
     * 7. An exception stops the remaining checks for this promotion.
     */
    public void collectActionLinks(WMPromotionObject promotion, Set<Long> set) {
        try {
            List<PromotionAction> actions = promotion.getActions();
            if (actions != null) {
                for (PromotionAction action : actions) {
                    collectLinkedPromotion(action.getCta(), set);
                }
            }
            if (promotion instanceof PromotionStep2 && ((PromotionStep2) promotion).getBackcoverCta() != null) {
                collectLinkedPromotion(((PromotionStep2) promotion).getBackcoverCta(), set);
            }
            if (promotion.isSWT()) {
                List<PromotionStep2> steps = ((StepsPromotion) promotion).getSteps();
                for (PromotionStep2 step : steps) {
                    if (step.getStepType() == 7) {
                        collectLinkedPromotion(step.getConnectedCampaign(), set);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Error: %s" + e.getMessage());
        }
    }

    public Map<String, List<WMPromotionObject>> getPromotionsByKey() {
        return promotionsByKey;
    }

    /**
     * Bubble sort by descending priority. A swap happens only on a strictly higher priority, so
     * equal priorities keep their relative order. For priorities [1, 3, 2], the first pass swaps
     * twice and gives [3, 2, 1].
     */
    private void sortByPriority(List<WMPromotionObject> promotions) {
        int length = promotions.size();
        for (int i = 0; i < length; ++i) {
            for (int j = 0; j < length - 1; ++j) {
                if (promotions.get(j + 1).getPriority() > promotions.get(j).getPriority()) {
                    WMPromotionObject temp = promotions.get(j + 1);
                    promotions.set(j + 1, promotions.get(j));
                    promotions.set(j, temp);
                }
            }
        }
    }

    /**
     * Removes only the last entry with the given id, scanning from the end; nothing happens if
     * none matches.
     */
    public void removeLauncherPromotion(final long promotionId) {
        try {
            int size = launcherPromotions.size() - 1;
            for (int i = size; i >= 0; i--) {
                if (launcherPromotions.get(i).getPromotionId() == promotionId) {
                    launcherPromotions.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't remove promotion from list: " + e.toString());
        }
    }

    /**
     * Increases the display count of the first matching happy-moment promotion or, if none
     * matches, of the first matching static one.
     */
    public void recordDisplay(long promotionId) {
        for (WMPromotionObject promotion : happyMomentPromotions) {
            if (promotion.getPromotionId() == promotionId) {
                promotion.increaseDisplayCount();
                return;
            }
        }

        for (WMPromotionObject promotion : staticPromotions) {
            if (promotion.getPromotionId() == promotionId) {
                promotion.increaseDisplayCount();
                break;
            }
        }
    }

    public List<WMPromotionObject> getHappyMomentPromotions() {
        return happyMomentPromotions;
    }

    public void removePromotion(final long promotionId) {
        try {
            int size = staticPromotions.size() - 1;
            for (int i = size; i >= 0; i--) {
                String lastCta = staticPromotions.get(i).getLastCta();
                if (staticPromotions.get(i).getPromotionId() == promotionId && (staticPromotions.get(i).didReachInSessionCappingLimit() ||
                        (lastCta != null && (lastCta.equals("abbi://never") || lastCta.equals("abbi://maybe"))))) {
                    staticPromotions.remove(i);
                    return;
                }
            }
            size = happyMomentPromotions.size() - 1;
            for (int i = size; i >= 0; i--) {
                if (happyMomentPromotions.get(i).getPromotionId() == promotionId) {
                    happyMomentPromotions.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't remove promotion from list: " + e.toString());
        }
    }

    public List<WMPromotionObject> getStaticPromotions() {
        return staticPromotions;
    }

    /**
     * Returns the given widgets followed by every nested widget, keeping the groups themselves.
     * For [G(a, b), c], the result is [G, c, a, b].
     */
    private List<Widget> flattenGroups(List<Widget> properties) {
        List<Widget> propertyList = new ArrayList<>(properties);
        for (Widget property : properties) {
            if (property instanceof WidgetGroup) {
                List<Widget> subProperties = ((WidgetGroup) property).getWidgets();
                if (subProperties != null) {
                    propertyList.addAll(flattenGroups(subProperties));
                }
            }
        }
        return propertyList;
    }

    /**
     * Builds every campaign from cached content on this thread. A campaign with no cached entry
     * reaches processServerPromotion as null and is only counted, so the last one still starts the
     * manager. All of them are flagged as cached, so the cache is not rewritten.
     */
    private void processCachedList(List<JSONObject> values) {
        try {
            JSONObject promotionContent = ConfigStore.getInstance().loadJson("PROMOTION_CONTENT");
            for (JSONObject value : values) {
                JSONObject cachedPromotionContent = promotionContent != null ? promotionContent.optJSONObject(String.valueOf(value.optLong("_id"))) : null;
                processServerPromotion(cachedPromotionContent, value, values.size(), true);
            }
        } catch (Exception e) {
            Logger.logError(e.getLocalizedMessage());
        }
    }

    public List<WMPromotionObject> getLauncherPromotions() {
        return launcherPromotions;
    }

    public Map<Map<String, String>, Long> getOnboardingGoals() {
        return onboardingGoals;
    }

    /**
     * Does nothing while paused. Otherwise it rebuilds "PROMOTION_CONTENT" from all collected
     * content keyed by "promotion_id" and replaces the stored object; a later entry with the same
     * id overwrites an earlier one.
     */
    private void savePromotionCache() {
        if (!StateManager.getInstance().isPaused()) {
            JSONObject object = new JSONObject();
            try {
                for (int i = 0; i < promotionContentList.size(); i++) {
                    object.put(promotionContentList.get(i).optString("promotion_id"), promotionContentList.get(i));
                }
                ConfigStore.getInstance().save("PROMOTION_CONTENT", object.toString());
                Logger.logDebug("save Promotion Data When Loading Finished for offline");
            } catch (Exception e) {
                Logger.logError("savePromotionDataWhenLoadingFinished");
            }
        }
    }

    /**
     * Empties the manager cache and the three display lists; the id, key and priority indexes, the
     * goals and the statistics are kept.
     */
    public void clearAll() {
        try {
            PromotionManager.getInstance().clearCache();
            happyMomentPromotions.clear();
            staticPromotions.clear();
            launcherPromotions.clear();
        } catch (Exception e) {
            Logger.logError("Couldn't clearAllPromotionArrays %s", e.getMessage());
        }
    }

    private void applySampleRate() {
        // When the context has a median time, it becomes the session ratio.
        if (context.getMedianTime() != null) {
            SdkManager.getInstance().setSessionRatio(context.getMedianTime().doubleValue());
        }
    }

    /** The campaigns could not be fetched: the controllers stop waiting for them. */
    public void onFetchFailed() {
        notifyDataFetched();
    }

    public void notifyDataFetched() {
        // Sent when there is nothing to load or when fetching failed; the broadcast carries no
        // payload.
        BroadcastHub.getInstance().send("walkme.sdk.DATA_FETCHED", null);
    }

    private void sendUserContext() {
        try {
            // Sends the context key and data only when data exists; any error is logged and
            // loading continues.
            if (context.getContextData() != null) {
                ElementStateManager.getInstance().updateContext(context.getContextKey(), context.getContextData(), 0);
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    public AppConfig getContext() {
        return context;
    }
}
