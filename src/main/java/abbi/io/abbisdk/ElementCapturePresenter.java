/*
 * Builds the power-mode list of captured elements and opens the promotions screen to show it. The
 * constructor first marks which saved screens match the current one and stores them, then checks
 * each element: only elements whose screen is showing are looked up, web ones through the JS
 * bridge callback and native ones synchronously in the view tree. pendingCount starts at the
 * element count and each result decrements it; the merge runs when it reaches zero. Broadcasts
 * from that screen then hand control to the next presenter.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Presenter for the captured-elements list; it also reacts to bus events while registered.
 */
public class ElementCapturePresenter extends BaseCampaign implements Lifecycle {
    // elements whose screen check has not finished yet
    private int pendingCount;

    /**
     * Screens must be handled before elements so that the primary items are stored before the
     * promotions screen can open. Any exception is only logged, and then no list is shown.
     */
    public ElementCapturePresenter(PowerModeSession session, List<ElementData> elements, List<NamedData> currentPages) {
        super(session);
        try {
            List<ListRow> currentPageElements = ListRow.fromScreens(currentPages);

            updateCaptureStates(currentPageElements);
            processElements(ListRow.fromFilters(elements));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Sorts one item into the current-screen or other-screen list and decrements pendingCount, on
     * every path including the exception path. Web lookups finish later in a callback, so the
     * merge may run after this method has returned. An item with no element throws on the screen
     * check and ends up in the other-screen list.
     */
    private synchronized void processElement(final CampaignItem item, final List<CampaignItem> elementsCurrentScreen, final List<CampaignItem> elementsOtherScreen, final List<CampaignItem> elementsAll) {
        try {
            EventTracker analyticsManager = EventTracker.getInstance();
            if (analyticsManager.isOnScreen(item.getElement().getCaptureContext().getScreen())) {
                ElementData elementData = item.getElement();
                if (elementData != null && elementData.getCaptureContext() != null && elementData.getCaptureContext().isWebElement()) {
                    // The element id string is parsed as a long. If it is not numeric the
                    // exception is caught below and the item goes to the other-screen list.
                    JsBridgeController.getInstance().findElement(Long.parseLong(item.getElement().getElementId()), elementData, false, new JsBridgeController.ElementCallback() {
                        @Override
                        public void onFound(ElementData data) {
                            if (data != null && data.getCaptureContext() != null) {
                                ElementInfo info = data.getCaptureContext().getElementInfo();
                                // An element counts as visible only if it was found and its
                                // recorded state is View.VISIBLE. If it is not found, the item is
                                // still listed under the current screen, with visibility
                                // unchanged.
                                if (info != null && info.getVisibleState() == View.VISIBLE) {
                                    item.setVisible(true);
                                }
                            }
                            pendingCount--;
                            elementsCurrentScreen.add(item);
                            if (pendingCount == 0) {
                                mergeElementLists(elementsAll, elementsCurrentScreen, elementsOtherScreen);
                            }
                        }

                        @Override
                        public void onNotFound() {
                            pendingCount--;
                            elementsCurrentScreen.add(item);
                            if (pendingCount == 0) {
                                mergeElementLists(elementsAll, elementsCurrentScreen, elementsOtherScreen);
                            }
                        }
                    });
                } else {
                    // This native lookup runs synchronously against the current activity. Any
                    // non-null bound view marks the item visible.
                    ElementBinding elementBinding = ViewLocator.findView(EventManager.getInstance().getCurrentActivity(), item.getElement(), false, true);
                    if (elementBinding != null && elementBinding.getView() != null) {
                        item.setVisible(true);
                    }
                    pendingCount--;
                    elementsCurrentScreen.add(item);
                    if (pendingCount == 0) {
                        mergeElementLists(elementsAll, elementsCurrentScreen, elementsOtherScreen);
                    }
                }
            } else {
                pendingCount--;
                elementsOtherScreen.add(item);
                if (pendingCount == 0) {
                    mergeElementLists(elementsAll, elementsCurrentScreen, elementsOtherScreen);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            pendingCount--;
            elementsOtherScreen.add(item);
            if (pendingCount == 0) {
                mergeElementLists(elementsAll, elementsCurrentScreen, elementsOtherScreen);
            }
        }
    }

    /**
     * Marks each screen row whose type matches the screen now shown, then stores the whole list,
     * selected or not, as the primary items. A null list stores nothing.
     */
    private void updateCaptureStates(List<ListRow> currentPageElements) {
        if (currentPageElements != null) {
            for (int i = 0; i < currentPageElements.size(); i++) {
                if (EventTracker.getInstance().isOnScreen(currentPageElements.get(i).getType())) {
                    currentPageElements.get(i).setSelected(true);
                }
            }
            PromotionStore.getInstance().setPrimaryItems(currentPageElements);
        }
    }

    /**
     * Rebuilds elementsAll in place as: a header, the current-screen items, a second header, then
     * the other-screen items. Both headers use id "-1". For example, one on-screen element and two
     * others give five rows. elementsAll is the same list object processElements was given, so
     * that list's contents are replaced.
     */
    private void mergeElementLists(List<CampaignItem> elementsAll, List<CampaignItem> elementsCurrentScreen, List<CampaignItem> elementsOtherScreen) {
        CampaignItem currentScreenItem = new CampaignItem(null);
        elementsAll.clear();
        currentScreenItem.setId("-1");
        currentScreenItem.setTitle("Current screen elements");

        elementsAll.add(currentScreenItem);
        elementsAll.addAll(elementsCurrentScreen);

        CampaignItem otherScreenItem = new CampaignItem(null);
        otherScreenItem.setId("-1");
        otherScreenItem.setTitle("Other screen elements");

        elementsAll.add(otherScreenItem);
        elementsAll.addAll(elementsOtherScreen);
        PromotionStore.getInstance().setCampaigns(elementsAll);
        openPromotionsActivity();
    }

    /**
     * Runs one processElement per item. An empty list skips straight to the merge, so the screen
     * opens with only the two headers.
     */
    private void processElements(List<CampaignItem> campaigns) {
        if (campaigns != null) {
            try {
                List<CampaignItem> elementsCurrentScreen = new LinkedList<>();
                List<CampaignItem> elementsOtherScreen = new LinkedList<>();
                pendingCount = campaigns.size();
                int size = campaigns.size();
                if (pendingCount != 0) {
                    for (int i = 0; i < size; i++) {
                        processElement(campaigns.get(i), elementsCurrentScreen, elementsOtherScreen, campaigns);
                    }
                } else {
                    mergeElementLists(campaigns, elementsCurrentScreen, elementsOtherScreen);
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    private void openPromotionsActivity() {
        Context context = EventManager.getInstance().getCurrentActivity();
        Intent campaignIntent = new Intent(context, WMPromotionsActivity.class);
        // State value 5 is passed to the promotions activity as the "activity_state" extra.
        campaignIntent.putExtra("activity_state", 5);
        context.startActivity(campaignIntent);
    }

    /**
     * The overlay listener and the bubble state are added only when campaigns are present.
     */
    @Override
    public void register() {
        super.register();
        if (getCampaigns() != null) {
            sdk.getOverlay().addLifecycleListener(this);
            publishEvent(BubbleStateFactory.createSimple());
        }
    }

    /**
     * Each case first sends a tracking event inside its own try, so a tracking failure does not
     * block the navigation that follows. A null bundle makes getString throw, and the outer catch
     * only logs it.
     */
    @Override
    public void onBroadcast(String eventId, Bundle data) {
        super.onBroadcast(eventId, data);
        try {
            switch (eventId) {
                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":
                    try {
                        JSONObject params = new JSONObject();
                        params.put("action", "view_element");
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    String description = data.getString("element");
                    navigateTo(new ElementViewPresenter(sdk, description));
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        JSONObject params = new JSONObject();
                        params.put("action", "close_captured_items");
                        PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    navigateTo(new PowerModeMenu(sdk));
                    break;
                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN":
                    String title = data.getString("screen");
                    // The recapture flow opens the save-screen presenter with the chosen screen
                    // title and mode 4.
                    navigateTo(new PmSaveScreen(sdk, title, null, 4, null));
                    break;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
