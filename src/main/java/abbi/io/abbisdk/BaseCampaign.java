/*
 * Shared base for the power-mode screens: it holds the session and listens on the broadcast hub
 * and the touch dispatcher. It gives subclasses helpers to show styled dialogs, flash a highlight
 * over a screen rectangle, add or remove a loading fragment, and move to another screen through
 * navigateTo. The constructor subscribes to broadcasts at once, but touch events arrive only after
 * register(). unregister() undoes both and nulls sdk, after which isReady() is false and every
 * overlay helper guarded by it does nothing. currentDialog and suppressDismiss are shared by
 * showStyledDialog, styleDialog and the configuration-change handler, so an open dialog can be
 * shown again after a configuration change.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Subclasses override register and unregister but call the super versions first, so the hub and
 * dispatcher subscriptions stay in step with their own controllers.
 */
public abstract class BaseCampaign implements BroadcastHub.BroadcastListener, TouchEventDispatcher.TouchListener {

    /**
     * Set in the constructor and nulled in unregister, so code that runs after unregistration must
     * go through isReady() or getCampaigns(), which check for null.
     */
    protected PowerModeSession                 sdk;
    /**
     * The dialog last shown through showStyledDialog or styleDialog; cleared on cancel or on a
     * normal dismiss, but kept across the dismiss that the configuration-change handler triggers.
     */
    private AlertDialog                  currentDialog;
    private View                         overlayView;
    /**
     * Set just before the configuration-change dismiss so the dismiss listener keeps
     * currentDialog; the listener puts it back to false on that one dismiss.
     */
    private boolean                      suppressDismiss = false;
    /**
     * Tag under which addLoaderFragment adds the loading fragment and under which
     * removeLoaderFragment later finds it.
     */
    private static String                LOADER_TAG = "WALKME_FRAGMENT_LOADER";

    /**
     * Hub registration happens here rather than in register(), so the instance receives these
     * broadcasts from creation on; unregister() is the only shown place that removes it.
     */
    public BaseCampaign(PowerModeSession d) {

        sdk = d;

        BroadcastHub.getInstance().register( this,
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN",
                "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",
                "walkme.sdk.KEY_SHOUTOUT_STARTED",
                "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
                "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
                "BUS_KEY_TOKEN_EXPIRED",
                "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE",
                "walkme.sdk.KEY_SEND_LOGS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.KEY_SYNC_APP",
                "walkme.sdk.IS_APP_FOREGROUND");
    }

    /**
     * Walks the view tree depth-first. Each TextView whose colour is exactly opaque white gets
     * black text, and on API 17 and above its text and layout direction are forced to
     * left-to-right. Groups are recursed into and other views are left alone. An error on one
     * TextView is logged and the walk goes on.
     */
    private void forceLtrLayout( View v) {
        if (v instanceof TextView) {
            try {
                TextView tv = (TextView)v;
                if (tv.getCurrentTextColor() == 0xFFFFFFFF) {
                    tv.setTextColor( Color.BLACK);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                    tv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            }
            catch (Throwable e) {
                Logger.logError(e.getMessage());
            }
        }
        else if (v instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup)v).getChildCount(); index++) {
                forceLtrLayout( ((ViewGroup)v).getChildAt( index));
            }
        }
    }

    /**
     * Touch events reach onTouchDispatched only after this call; subclasses call it before hooking
     * up their own capture controllers.
     */
    public void register() {
        TouchEventDispatcher.getInstance().addListener( this);
    }

    /**
     * After the delay, on the main thread, removes whatever view overlayView then points at. If
     * that view is already detached, getParent() is null, the removal throws and the error is only
     * logged. Only the latest highlightRect view is tracked in the field.
     */
    protected void removeOverlayDelayed( int time) {
        new Handler( Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overlayView != null) {
                        ((ViewGroup) overlayView.getParent()).removeView( overlayView);
                    }
                }
                catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        }, time);
    }

    /**
     * Pushes a bubble state to the overlay; it is skipped silently when the session is gone or has
     * no overlay, which also covers delayed callbacks that fire after unregister().
     */
    protected void publishEvent( BubbleStyler result) {
        if (isReady()) {
            sdk.getOverlay().setResultListener(result);
        }
    }

    /**
     * Hands the next screen to the session's manager; a failure is logged and the current screen
     * stays in place.
     */
    protected void navigateTo( BaseCampaign nextState) {
        try {
            sdk.getManager().setState(nextState);
        }
        catch (Exception e) {
            Logger.logError( e.getMessage());
        }
    }

    /**
     * With no title, no custom title view is built; the three-argument overload uses black title
     * text.
     */
    protected void showStyledDialog( AlertDialog.Builder b) {
        showStyledDialog( b, null , null);
    }

    protected void showStyledDialog( AlertDialog.Builder b, String title, String subtitle) {
        showStyledDialog( b, title, subtitle, Color.BLACK);
    }

    /**
     * Only one styled dialog is shown at a time: a currentDialog that is still showing is
     * dismissed before the new one is created. The dialog can't be cancelled by the back key or an
     * outside touch, so it closes only through its buttons or code. Any failure is logged with a
     * setDialogStyle prefix.
     */
    protected void showStyledDialog( AlertDialog.Builder b, String title, String subtitle, int color) {
        try {
            if ( currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            final AlertDialog dialog = b.create();
            // A list view exists only for list-style builders; when present it gets left-to-right
            // direction on API 17+ and a 2px light-grey divider.
            ListView lv = dialog.getListView();
            if (lv != null) {
                try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lv.setLayoutDirection( View.LAYOUT_DIRECTION_LTR);
                    lv.setTextDirection( View.TEXT_DIRECTION_LTR);
                }
                }
                catch (Throwable e) {
                    Logger.logError(e.getMessage());
                }
                lv.setDivider( new ColorDrawable( Color.parseColor( UiConstants.lightGrayColor)));
                lv.setDividerHeight( 2);
            }

            dialog.setCanceledOnTouchOutside( false);
            dialog.setCancelable( false);
            // Runs when the dialog appears: records it as currentDialog, gives the negative button
            // the secondary text colour and the positive button the primary colour; the null
            // checks cover dialogs without one of those buttons.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    currentDialog = dialog;
                    Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (btn != null) {
                        btn.setTextColor(Color.parseColor(UiConstants.secondaryTextColor));
                    }
                    btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (btn != null) {
                        btn.setTextColor(Color.parseColor(UiConstants.primaryColor));
                    }
                }
            });

            if (!TextUtils.isEmpty( title)) {
                // Title view: an outer vertical layout with 5dp padding holds a text column with a
                // 10dp left margin and 5dp on the other sides; the title is bold 20sp in the given
                // colour, and the optional subtitle is 18sp in the default colour. All views are
                // built on EventManager's current activity.
                LinearLayout l = new LinearLayout(EventManager.getInstance().getCurrentActivity());
                try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    l.setLayoutDirection( View.LAYOUT_DIRECTION_LTR);
                    l.setTextDirection( View.TEXT_DIRECTION_LTR);
                }
                }
                catch (Throwable e) {
                    Logger.logError(e.getMessage());
                }
                int space = ViewUtils2.dpToPx( 5);
                l.setPadding( space, space, space, space);
                l.setOrientation( LinearLayout.VERTICAL);
                LinearLayout textLayout = new LinearLayout(EventManager.getInstance().getCurrentActivity());
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int verticalSpace = ViewUtils2.dpToPx(5);
                p.setMargins( ViewUtils2.dpToPx( 10), verticalSpace, verticalSpace, verticalSpace);
                textLayout.setLayoutParams(p);
                textLayout.setOrientation(LinearLayout.VERTICAL);

                TextView cont = new TextView(EventManager.getInstance().getCurrentActivity());
                cont.setTextSize(20);
                cont.setLineSpacing(1.0f, 1.0f);
                cont.setText(title);
                cont.setTypeface(null, Typeface.BOLD);
                cont.setTextColor(color);
                textLayout.addView(cont);

                if (!TextUtils.isEmpty(subtitle)) {
                    TextView desc = new TextView(EventManager.getInstance().getCurrentActivity());
                    desc.setTextSize(18);
                    desc.setLineSpacing(1.0f, 1.0f);
                    desc.setText(subtitle);
                    textLayout.addView(desc);
                }

                l.addView( textLayout);
                dialog.setCustomTitle( l);
            }

            // styleDialog runs after show() because it reads the window's decor view and installs
            // the dismiss and cancel listeners that keep currentDialog up to date.
            dialog.show();
            styleDialog( dialog);

        }
        catch (Exception e) {
            Logger.logError( "setDialogStyle " + e.getMessage());
        }
    }



    /**
     * Tags the dialog's decor view as WALKME_VIEW, then, 50 ms later on the main thread, forces
     * left-to-right layout and non-white text on its content tree. It also records the dialog as
     * currentDialog and installs listeners that clear it on cancel or on any dismiss not flagged
     * by suppressDismiss. Errors here are swallowed without logging.
     */
    protected void styleDialog( final AlertDialog dialog) {
        try {
            dialog.getWindow().getDecorView().setTag( "WALKME_VIEW");
            new Handler( Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                       View root = ViewUtils2.findContentView( dialog.getWindow().getDecorView());
                       if (root != null) {
                           forceLtrLayout( root);
                       }
                    }
                    catch (Exception e) {
                        Logger.logError( "" + e.getMessage());
                    }
                }
            }, 50);
            currentDialog = dialog;
            dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A flagged dismiss uses up the flag and keeps currentDialog, so the
                    // configuration-change handler can show the same dialog again.
                    if (suppressDismiss) {
                        suppressDismiss = false;
                    }
                    else {
                        currentDialog = null;
                    }
                }
            });
            dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    currentDialog = null;
                }
            });
        }
        catch (Exception e) {
        }
    }

    /**
     * Posts to the main thread, builds a highlight view around r in the danger colour, adds it on
     * top of the current activity's decor view and keeps it in overlayView so removeOverlayDelayed
     * can remove it later.
     */
    protected void highlightRect( final RectF r) {
        new Handler( Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewGroup rootView = (ViewGroup) EventManager.getInstance().getCurrentActivity().getWindow().getDecorView();
                    overlayView = ViewUtils2.createHighlightView( r, Color.parseColor(UiConstants.dangerColor), 10);
                    rootView.addView(overlayView);
                }
                catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        });
    }

    @Override
    public void onTouchDispatched( MotionEvent ev) {
        //override me
    }

    /**
     * Of the thirteen keys registered in the constructor, only three are acted on here; the others
     * pass through with no effect. The checks are separate ifs, but any bus value can match only
     * one of them.
     */
    @Override
    public void onBroadcast( String bus, Bundle info) {
        // suppressDismiss stops the dismiss listener from clearing currentDialog, and the finally
        // block shows the dialog again even when dismiss() throws.
        if ("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals( bus)) {
            try {
                // re-show the open dialog, keeping it as the current one
                if (currentDialog != null) {
                    try {
                        suppressDismiss = true;
                        currentDialog.dismiss();
                    }
                    catch (Exception e) {
                        Logger.logError("focus change on presented alert:  " + e);
                    }
                    finally {
                        currentDialog.show();
                    }
                }
            }
            catch (Exception e) {
                Logger.logError("something went wrong with configuration change " + e.getMessage());
            }
        }
        // New data while power mode is active and not paused clears any dynamic promotions and
        // dismisses every campaign.
        if ("walkme.sdk.DATA_FETCHED".equals( bus)) {
            if (StateManager.getInstance().isActive() && !StateManager.getInstance().isPaused()) {
                if (PromotionManager.getInstance().getDynamicPromotions() != null) {
                    PromotionManager.getInstance().getDynamicPromotions().clearAll();
                }
                dismissAllCampaigns();
            }
        }
        // An expired token while active tears down the campaigns and leaves power mode through
        // exitPowerMode, which moves to the entry screen.
        if ("BUS_KEY_TOKEN_EXPIRED".equals( bus)) {
            if (StateManager.getInstance().isActive()) {
                dismissAllCampaigns();
                exitPowerMode();
            }
        }
    }

    @Override
    public void onStateChanged( boolean active) {
        if (isReady() && StateManager.getInstance().isActive()) {
            sdk.getOverlay().refreshLayout();
        }
    }

    /**
     * Undoes register() and the constructor's hub subscription and detaches this campaign from the
     * overlay's bubble and precise-capture listeners before dropping the session.
     */
    public void unregister() {
        TouchEventDispatcher.getInstance().removeListener( this);
        BroadcastHub.getInstance().unregister( this);
        if (isReady()) {
            sdk.getOverlay().setBubbleClickListener(null);
            sdk.getOverlay().setPreciseCaptureListener(null);
        }
        sdk = null;
    }

    /**
     * Merges non-null data into the session store, sets a global flag, and clears the dynamic
     * promotions, the stored simulation keys and the goal names. It then removes the loader,
     * dismisses all campaigns and returns to the power-mode menu. Null data skips only the store
     * merge; any exception stops the remaining steps and is logged at error level.
     */
    protected void applySimulateData(JSONObject data) {
        try {
            if (data != null) {
                sdk.getStore().update( data);
            }
            ABBI.setFlag( 1739);

            if (PromotionManager.getInstance().getDynamicPromotions() != null) {
                PromotionManager.getInstance().getDynamicPromotions().clearAll();
            }
            //Clear flags
            PromoStore.getInstance().removeDefault("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            PromoStore.getInstance().removeDefault("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
            PromoStore.getInstance().removeDefault("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
            PromoStore.getInstance().clearGoalNames();

            removeLoaderFragment();
            dismissAllCampaigns();
            navigateTo( new PowerModeMenu( sdk));
        }
        catch (Exception e) {
            Logger.logDebug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
        }
    }

    /**
     * False when there is no session overlay; otherwise the result is whatever the overlay's
     * closeDialogIfOpen() returns.
     */
    public boolean hasActiveCampaign() {
        return isReady() && sdk.getOverlay().closeDialogIfOpen();
    }

    protected boolean isReady() {
        return sdk != null && sdk.hasOverlay();
    }

    /**
     * Returns null after unregister(); unlike isReady(), it doesn't check hasOverlay() before
     * asking the session for its overlay.
     */
    protected WalkMeOverlay getCampaigns() {
        return sdk != null ? sdk.getOverlay() : null;
    }

    /**
     * Clears the pending promotion and walkthrough, stops the running campaigns and broadcasts
     * DESTROY_ALL_CAMPAIGNS with no extras; a failure at any step skips the rest and is logged.
     */
    protected void dismissAllCampaigns() {
        try {
            PromotionManager.getInstance().clearPendingPromotion();
            CampaignController.getInstance().stopAll();
            CampaignController.getInstance().clearPendingWalkthrough();
            BroadcastHub.getInstance().send( "walkme.sdk.DESTROY_ALL_CAMPAIGNS", null);
        }
        catch (Exception e) {
            Logger.logError( "dismissAllActiveCampaigns " + e.getMessage());
        }
    }


    /**
     * On the current activity's UI thread, adds a LoadingFragment under LOADER_TAG into the
     * container id that ViewUtils2.getContainerId picks, which depends on whether the activity has
     * a default action bar. Errors inside the posted block are logged.
     */
    protected void addLoaderFragment() {
        final Activity  activity = EventManager.getInstance().getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean legacy = ViewUtils.hasDefaultActionBar( activity);
                    int stampId = ViewUtils2.getContainerId( activity, legacy);
                    Fragment fragment = new LoadingFragment();
                    final FragmentManager fm = activity.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.add(stampId, fragment, LOADER_TAG).commit();
                    fragmentTransaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Logger.logError( " addLoaderFragment failed :  " + e.getMessage());
                }
            }
        });
    }

    /**
     * Finds the loader by LOADER_TAG in the current activity and removes it with fade animations;
     * it does nothing when no loader is present. Unlike addLoaderFragment, it runs on the calling
     * thread.
     */
    void removeLoaderFragment() {
        try {
            final FragmentManager fm = EventManager.getInstance().getCurrentActivity().getFragmentManager();
            Fragment f = fm.findFragmentByTag(LOADER_TAG);
            if (f != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                Logger.logDebug( "remove fragment with tag  = ");
                fragmentTransaction.remove( f).commit();
            }
        }
        catch (Exception e) {
            Logger.logError( " removeLoaderFragment failed :  " + e.getMessage());
        }
    }

    /**
     * Sends the pm_exit event while the session is still intact, then releases the overlay, resets
     * the store and moves to the entry screen; sdk must be non-null here.
     */
    protected void exitPowerMode() {
        //Send exit event

        PowerModeEventTracker.getInstance().sendEvent("pm_exit", sdk, null);

        sdk.releaseOverlay();
        sdk.getStore().reset();
        navigateTo( new PowerModeEntry(sdk));
    }
}
