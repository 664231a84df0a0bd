/*
 * Finds one captured UI element on the current screen and draws a spotlight over it, then offers a
 * menu for what to do next. Both constructors start a retry loop on the main looper. Each attempt
 * either asks the JS bridge for a web element or searches the native view tree. A hit builds the
 * highlight and publishes a bubble badge. Six misses publish a failure badge. The menu opened in
 * onStart removes the highlight and cancels retries before it acts. The
 * `highlightLayout`/`container` pair and the retry fields are shared by these paths.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import org.json.JSONObject;

/**
 * Retry state (`handler`, `retriesLeft`, `retryTask`) is created anew by scheduleRetry and is used
 * afterwards by locateElement, fetchElement, retryOrFail and the menu.
 */
public class ElementViewPresenter extends BaseCampaign implements Lifecycle {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private RelativeLayout highlightLayout;
    /**
     * Root view the highlight is attached to. It is set by showHighlight and read back by
     * removeHighlight, so it is non-null whenever the highlight has a parent.
     */
    private ViewGroup      container;
    /**
     * Element description used for lookup. reloadElement can replace it with a freshly downloaded
     * copy.
     */
    private ElementData    element;
    private CampaignItem   elementRecord;

    /**
     * Main-looper handler that owns the pending retry; cancelRetry removes `retryTask` from this
     * same handler.
     */
    private Handler handler;
    /**
     * Attempts still allowed. It is reset to 6 by scheduleRetry and counted down by retryOrFail.
     */
    private int     retriesLeft;
    private Runnable retryTask;
    /**
     * True while a post that attaches the highlight is queued. It keeps repeated showHighlight
     * calls from queueing a second attach before the first has run.
     */
    private boolean retryScheduled = false;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public ElementViewPresenter(PowerModeSession session, ElementData element) {
        super(session);
        this.element = element;

        // `highlightLayout` is still null during construction, so this condition holds and the
        // first lookup is scheduled right away.
        if (highlightLayout != null && highlightLayout.getParent() == null || highlightLayout == null) {
            scheduleRetry();
        }
    }

    public ElementViewPresenter(PowerModeSession session, String elementName) {
        super(session);
        // The name is looked up in PromotionStore. If nothing matches, `element` stays null and no
        // retry is scheduled.
        this.elementRecord = PromotionStore.getInstance().findCampaignByName(elementName);

        if (elementRecord != null) {
            this.element       = elementRecord.getElement();
            if (highlightLayout != null && highlightLayout.getParent() == null || highlightLayout == null) {
                scheduleRetry();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------

    private void forceLtrLayout(View view) {
        // Converts the view's window location plus its size into a rectangle. For example, a view
        // at (40, 200) that is 100x50 gives (40, 200, 140, 250), which becomes the spotlight hole.
        // Any failure is swallowed, so nothing is drawn.
        try {
            RectF bounds = new RectF();
            final int[] X_Y = new int[2];
            view.getLocationInWindow(X_Y);
            bounds.set(
                    X_Y[0],
                    X_Y[1],
                    X_Y[0] + view.getWidth(),
                    X_Y[1] + view.getHeight());
            showHighlight(bounds);
        } catch (Exception ignored) { }
    }

    // -------------------------------------------------------------------------
    // UI
    // -------------------------------------------------------------------------

    private void showErrorDialog(String title) {
        // Builds the dialog here but shows it through a main-looper post, so callers on background
        // callbacks can use this method.
        Activity ctx = EventManager.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, UiConstants.alertDialogTheme);
        builder.setTitle(title);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showStyledDialog(builder);
            }
        });
    }

    private void showHighlight(RectF frame) {
        try {
            final Activity     ctx     = EventManager.getInstance().getCurrentActivity();
            // Records the content root in `container` so removeHighlight can later detach from the
            // same parent.
            final ViewGroup    parent  = container = (ViewGroup) ViewUtils.getContentRoot(ctx);
            final RelativeLayout hl    = highlightLayout = new RelativeLayout(ctx);

            // The overlay fills the whole parent and is clickable, so touches outside the hole do
            // not reach the app beneath.
            hl.setTag("WALKME_VIEW");
            hl.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            final Rect holeRect = new Rect();
            // The float frame is rounded to whole pixels because the spotlight takes an integer
            // Rect.
            frame.round(holeRect);

            final SpotlightView spot = new SpotlightView(
                    ctx,
                    holeRect,
                    parent.getWidth(),
                    parent.getHeight(),
                    null,
                    true);

            hl.addView(spot);
            hl.setClickable(true);

            // The layout was just created and has no parent, so `retryScheduled` alone decides
            // whether to post. Attaching and starting the animation run on the main thread, and
            // the flag clears after the attach.
            if (hl.getParent() == null && !retryScheduled) {
                retryScheduled = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        container.addView(highlightLayout);
                        spot.startAnimation();
                        retryScheduled = false;
                    }
                });
            }
        } catch (Exception ignored) { }
    }

    // -------------------------------------------------------------------------
    // Element discovery
    // -------------------------------------------------------------------------

    private void locateElement() {
        // Native lookup through ViewLocator. On a hit it draws the spotlight, publishes the
        // success badge on the main thread, and stops further retries. On a miss it uses one
        // retry. An exception is logged and ends retrying with no badge.
        try {
            ElementBinding binding = ViewLocator.findView(
                    EventManager.getInstance().getCurrentActivity(),
                    element,
                    false,
                    true);

            if (binding != null && binding.getView() != null) {
                forceLtrLayout(binding.getView());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        publishEvent(BubbleStateFactory.createBadge(false, false));
                    }
                });
                cancelRetry();
            } else {
                retryOrFail();
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
            cancelRetry();
        }
    }

    private void fetchElement() {
        // Web lookup through the JS bridge, keyed by the element id parsed as a long. A
        // non-numeric id throws NumberFormatException out of this call, and the retry task catches
        // it.
        JsBridgeController.getInstance().findElement(
                Long.parseLong(element.getElementId()),
                element,
                false,
                new JsBridgeController.ElementCallback() {
            @Override
            public void onNotFound() {
                retryOrFail();
            }

            @Override
            public void onFound(ElementData found) {
                // The element only counts as found when capture context and element info are
                // present and the visible state is 0. Every other reply, including null, falls
                // through to retryOrFail.
                if (found != null && found.getCaptureContext() != null) {
                    ElementInfo info = found.getCaptureContext().getElementInfo();
                    if (info != null && info.getVisibleState() == 0) {
                        try {
                            // Retries stop before drawing. The fresh element info is copied into
                            // the stored element so later lookups use the new frame.
                            cancelRetry();
                            element.getCaptureContext().setElementInfo(info);
                            showHighlight(info.getFrame());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    publishEvent(BubbleStateFactory.createBadge(false, false));
                                }
                            });
                        } catch (Exception e) {
                            Logger.logError(e.toString());
                            retryOrFail();
                        }
                        // Returns so that a found element does not also fall through to the retry
                        // below.
                        return;
                    }
                }
                retryOrFail();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Menu
    // -------------------------------------------------------------------------

    private void showElementMenu() {
        try {
            // Reports that the menu was opened. A tracking failure is only logged and does not
            // stop the dialog.
            JSONObject params = new JSONObject();
            params.put("action", "open_element_view_menu");
            PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }

        try {
            Activity ctx = EventManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, UiConstants.alertDialogTheme);

            String[] options = new String[]{
                    "Back to Items List",   // 0
                    "Re-Capture",           // 1
                    "Refresh Element",      // 2
                    "Stop Element View"     // 3
            };

            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The highlight is removed before any choice runs, and retries are
                        // cancelled after it. Leaving the menu in any way except Cancel therefore
                        // ends the current lookup.
                        removeHighlight();
                        switch (which) {
                            case 0:
                                Logger.logDebug("showElementDialog - Back to Items List");
                                showElementList();
                                break;

                            case 1:
                                // Opens capture for this element's id, passing true. The shown
                                // code does not say what that flag means.
                                navigateTo(new ElementCaptureCampaign(sdk, element.getElementId(), true));
                                break;

                            case 2:
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("action", "refresh_element");
                                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
                                } catch (Exception ex) {
                                    Logger.logError(ex.getMessage());
                                }
                                // Publishes the same badge as register, then downloads the
                                // elements again. reloadElement restarts the retry loop when the
                                // element still exists.
                                publishEvent(BubbleStateFactory.createBadge(false, true));
                                reloadElement();
                                break;

                            case 3:
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("action", "stop_element_view");
                                    PowerModeEventTracker.getInstance().sendEvent("pm_action", sdk, params);
                                } catch (Exception ex) {
                                    Logger.logError(ex.getMessage());
                                }
                                // Stopping clears all campaigns before it returns to the power
                                // mode menu.
                                dismissAllCampaigns();
                                navigateTo(new PowerModeMenu(sdk));
                                break;
                        }
                        cancelRetry();
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Logger.logError(ex.getMessage());
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // `element` must be non-null here, because its label becomes the dialog subtitle.
            // Otherwise the exception is only logged and no menu appears.
            showStyledDialog(builder, "Element", element.getLabel());
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Downloads the element and screen lists with the store's app id and key. On success it
     * navigates to the capture presenter, and on failure it shows an error. Both results are
     * handled on the main thread.
     */
    private void showElementList() {
        if (sdk == null) {
            return;
        }
        PromotionApi api = new PromotionApi();
        api.getSegments(
                sdk.getStore().getAppId(),
                sdk.getStore().getApiKey(),
                new PromotionApi.SegmentsCallback() {
                    @Override
                    public void onError() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog("Failed to get elements and screens list");
                            }
                        });
                    }

                    @Override
                    public void onSegmentsLoaded(final List<ElementData> elements, final List<NamedData> sources) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                navigateTo(new ElementCapturePresenter(sdk, elements, sources));
                            }
                        });
                    }
                });
    }

    // -------------------------------------------------------------------------
    // Retry logic
    // -------------------------------------------------------------------------

    private synchronized void scheduleRetry() {
        // A new handler and counter are created on each call. A reload therefore starts a full set
        // of six attempts.
        handler      = new Handler(Looper.getMainLooper());
        retriesLeft  = 6;

        retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Web elements go through the JS bridge. All others, including a null element
                    // or null capture context, use the native view search.
                    if (element != null
                            && element.getCaptureContext() != null
                            && element.getCaptureContext().isWebElement()) {
                        fetchElement();
                    } else {
                        locateElement();
                    }
                } catch (Exception ex) {
                    Logger.logError(ex.toString());
                }
            }
        };

        // The first attempt runs after 500 ms. Each later one is re-posted by retryOrFail with the
        // same delay.
        this.handler.postDelayed(retryTask, 500L);
    }

    private void cancelRetry() {
        if (retryTask == null) {
            return;
        }
        this.handler.removeCallbacks(retryTask);
        retryTask = null;
    }

    private void retryOrFail() {
        // Pre-decrements and then tests. From 6, attempts one to five re-post, and the sixth miss
        // brings it to 0. That sixth miss publishes the failure badge and clears the task, about
        // three seconds after the start.
        if (--retriesLeft == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    publishEvent(BubbleStateFactory.createBadge(true, false));
                }
            });
            cancelRetry();
            return;
        }
        // The same Runnable is re-posted on the same handler, so cancelRetry can remove it.
        handler.postDelayed(retryTask, 500L);
    }

    private void reloadElement() {
        if (sdk == null) {
            return;
        }
        PromotionApi api = new PromotionApi();
        api.getSegments(
                sdk.getStore().getAppId(),
                sdk.getStore().getApiKey(),
                new PromotionApi.SegmentsCallback() {
                    @Override
                    public void onError() {
                        // This path calls showErrorDialog directly. The method posts to the main
                        // looper itself.
                        showErrorDialog("Element no longer available");
                    }

                    @Override
                    public void onSegmentsLoaded(List<ElementData> elements, List<NamedData> sources) {
                        // Downloaded elements are converted and replace the store contents. The
                        // element is then looked up again by its id in the refreshed store.
                        List<CampaignItem> filtered = ListRow.fromFilters(elements);
                        PromotionStore.getInstance().setCampaigns(filtered);

                        elementRecord = PromotionStore.getInstance()
                                .findCampaignByName(element.getElementId());

                        if (elementRecord != null) {
                            element = elementRecord.getElement();
                            scheduleRetry();
                        } else {
                            showErrorDialog("Element no longer available");
                        }
                    }
                });
    }

    private void removeHighlight() {
        // The view is only removed when it is attached. This makes repeated calls, and calls
        // before anything was drawn, do nothing.
        if (highlightLayout != null && highlightLayout.getParent() != null) {
            container.removeView(highlightLayout);
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void register() {
        super.register();
        // The overlay listener and the initial badge are only set up when the base class has
        // campaigns.
        if (getCampaigns() != null) {
            sdk.getOverlay().addListener(this);
            publishEvent(BubbleStateFactory.createBadge(false, true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onStart() {
        // The element menu appears each time this presenter starts.
        showElementMenu();
    }

    @Override
    public void onStop() {
        // no-op
    }
}
