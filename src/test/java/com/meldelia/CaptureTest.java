/*
 * Drives the app through the SDK's power mode in a Robolectric run and checks what each capture
 * sends to the stub SDK server. Each test first reaches the power-mode menu through
 * toPowerModeMenu, then picks menu entries, answers dialogs and touches views. Before each step it
 * waits on the class of the StateManager singleton's current state to know which capture or edit
 * mode is active. The assertions read the server's capture list through captures and its stored
 * contents through sdkApp.contents, keyed by the walk-thru's _id that record returns. touch sends
 * a down/up pair to a view and then runs the looper so the SDK can react before the next wait.
 */
package com.meldelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldelia.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.BubbleLayout;
import abbi.io.abbisdk.PromotionPreviewController;
import abbi.io.abbisdk.StepCaptureScreen;
import abbi.io.abbisdk.StepView;
import abbi.io.abbisdk.WalkThruCaptureCampaign;
import abbi.io.abbisdk.WalkthroughEditPresenter;
import abbi.io.abbisdk.ElementCaptureCampaign;
import abbi.io.abbisdk.ElementViewPresenter;
import abbi.io.abbisdk.SpotlightView;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.abbisdk.PowerModeMenu;
import abbi.io.abbisdk.StateManager;
import stubserver.SdkCaptureEndpoints;
import stubserver.SdkServer;

import static com.meldelia.SdkDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's power mode captures: elements, screens, walk-thru recording and editing. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends SdkDriver {
    /**
     * Editor credentials that toPowerModeMenu passes to powerModeLogIn to reach the power-mode
     * menu.
     */
    static final String EDITOR = "lee@harborcrest.example", PASSWORD = "Editor#2024";
    @Test
    public void anElementPickedOnTheScreenIsSentAndStored() throws Exception {
        toPowerModeMenu();
        menu(driver, "Capture", "Capture Element");
        // The touch below only counts as a pick once element capture is the active state, so the
        // test waits for it rather than touching straight after the menu tap.
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof ElementCaptureCampaign, 5));
        touch(driver.current.findViewById(R.id.btn_sign_in));
        assertTrue(driver.waitFor(() -> dialogWith("Element Captured") != null, 5));
        AlertDialog save = dialogWith("Element Captured");
        // The dialog's first EditText is the name field, and the text set here is what the stored
        // capture's "name" has to equal.
        views(save.getWindow().getDecorView(), EditText.class).get(0).setText("Sign in button");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // captures re-reads the server's list on each poll, so this waits up to 10 seconds for the
        // first capture of category "element".
        assertTrue(driver.waitFor(() -> !captures("element").isEmpty(), 10));
        JsonObject element = captures("element").get(0);
        assertEquals("Sign in button", str(element, "name"));
        // The failure message is the client_ctx itself, and the button's resource name inside it
        // shows that the capture points at the touched view.
        assertTrue(str(element, "client_ctx"), str(element, "client_ctx").contains("btn_sign_in"));
        // Saving hands control back to the menu, and the next menu call needs that state.
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        // the captured element is listed back, and viewing it highlights it on the screen
        menu(driver, "Captured Items");
        assertTrue(driver.waitFor(() -> driver.current instanceof WMPromotionsActivity, 10));
        // tapRow is retried until the list row is laid out, and on failure the message lists the
        // texts that were visible.
        assertTrue(String.valueOf(driver.visibleTexts()), driver.waitFor(() -> tapRow(driver, "Sign in button"), 5));
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof ElementViewPresenter, 5));
        // The highlight is checked by finding at least one SpotlightView in the current activity's
        // decor view.
        assertTrue(driver.waitFor(() -> !views(driver.current.getWindow().getDecorView(), SpotlightView.class).isEmpty(), 10));
    }

    @Test
    public void aCapturedScreenReachesTheCaptureUrl() throws Exception {
        toPowerModeMenu();
        menu(driver, "Capture", "Capture Screen");
        // Capture Screen goes straight to the naming dialog, with no view to pick first.
        assertTrue(driver.waitFor(() -> dialogWith("Enter your screen name") != null, 5));
        AlertDialog save = dialogWith("Enter your screen name");
        views(save.getWindow().getDecorView(), EditText.class).get(0).setText("Log-in");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> !captures("view").isEmpty(), 10));
        JsonObject screen = captures("view").get(0);
        assertEquals("Log-in", str(screen, "name"));
        // The capture's "value" must name the activity that was on screen when it was taken.
        assertTrue(str(screen, "value"), str(screen, "value").contains("LoginActivity"));
    }

    @Test
    public void aWalkThruRecordedOnTheAppsViewsIsSavedAndPlays() throws Exception {
        toPowerModeMenu();
        JsonObject walkThru = record("Capture Walk-Thru", "Sign-in tour");
        com.google.gson.JsonArray steps = walkThru.getAsJsonArray("client_ctx");
        // The first step's artifact_label is the text the preview draws, so its presence in
        // visibleTexts later shows that the walk-thru is playing.
        String firstStep = str(steps.get(0).getAsJsonObject(), "artifact_label");

        // previewed, a step is added after the first on the sign-in button, and the edits are saved
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        menu(driver, "Preview");
        assertTrue(driver.waitFor(() -> driver.current instanceof WMPromotionsActivity, 10));
        assertTrue(String.valueOf(driver.visibleTexts()), driver.waitFor(() -> tapRow(driver, "Sign-in tour"), 5));
        // Both checks are needed: the preview must return to the log-in screen and also show the
        // step's text there.
        assertTrue(driver.waitFor(() -> driver.current instanceof LoginActivity && driver.visibleTexts().contains(firstStep), 10));
        menu(driver, "Edit Walk-Thru");
        // Two dialogs are answered in turn: the first is dismissed with "Got it", and the second
        // chooses to insert a step after the current one.
        pick("Got it", "Add step after");
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof StepCaptureScreen, 5));
        // In StepCaptureScreen the touched view becomes the new step's target.
        touch(driver.current.findViewById(R.id.btn_sign_in));
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof WalkthroughEditPresenter, 5));
        menu(driver, "Save all edits");
        String id = str(walkThru, "_id");
        // The stored content's revision_id reaching "2" shows that the edited version was saved to
        // the stub store.
        assertTrue(driver.waitFor(() -> str(sdkApp.contents.get(id), "revision_id").equals("2"), 10));
        com.google.gson.JsonArray edited = sdkApp.contents.get(id).getAsJsonArray("steps");
        // Two recorded steps plus one inserted after the first give 3, in the order user name,
        // sign-in button, password, so the new step sits at index 1.
        assertEquals(3, edited.size());
        assertTrue(edited.get(1).toString(), edited.get(1).toString().contains("btn_sign_in"));

        // out of power mode, the app starts again: the walk-thru is one of its campaigns, and plays
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PromotionPreviewController, 5));
        menu(driver, "Stop Preview");
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        menu(driver, "Exit Power Mode");
        assertTrue(driver.waitFor(() -> !StateManager.getInstance().isActive(), 5));
        // The app is started afresh, so the walk-thru can only play from what the new start loads,
        // not from anything left over from the power-mode session.
        newProcess();
        driver.launch();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30)));
        // The predicate is never true, so this just runs the looper for one second to let start-up
        // work finish before the trigger.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        // The trigger name is "walkthru-" followed by the stored content's id.
        ABBI.trigger("walkthru-" + id);
        assertTrue(firstStep, driver.waitFor(() -> driver.visibleTexts().contains(firstStep), 10));
    }

    @Test
    public void aSmartWalkThruIsRecordedAndAStepRecapturedInItsPanel() throws Exception {
        // The setting is added before newProcess so that the next start reads it and offers the
        // smart walk-thru capture.
        sdkApp.settings.addProperty("capture_swt", true); // the app records smart walk-thrus
        newProcess();
        toPowerModeMenu();
        JsonObject walkThru = record("Capture Smart Walk-Thru", "Smart tour");
        String id = str(walkThru, "_id");
        // The stored content's cls marks the walk-thru as the smart kind.
        assertEquals("SWT", str(sdkApp.contents.get(id), "cls"));
        String firstStep = str(walkThru.getAsJsonArray("client_ctx").get(0).getAsJsonObject(), "artifact_label");

        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 5));
        menu(driver, "Preview");
        assertTrue(driver.waitFor(() -> driver.current instanceof WMPromotionsActivity, 10));
        assertTrue(String.valueOf(driver.visibleTexts()), driver.waitFor(() -> tapRow(driver, "Smart tour"), 5));
        assertTrue(driver.waitFor(() -> driver.current instanceof LoginActivity && driver.visibleTexts().contains(firstStep), 10));
        // the preview's panel shows the steps: the first, tapped twice, is recaptured on the sign-in button
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        assertTrue(driver.waitFor(() -> views(driver.current.getWindow().getDecorView(), StepView.class).size() >= 2, 5));
        StepView first = views(driver.current.getWindow().getDecorView(), StepView.class).get(0);
        first.performClick();
        first.performClick();
        pick("Got it"); // a smart walk-thru recaptures the current step
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof StepCaptureScreen, 5));
        touch(driver.current.findViewById(R.id.btn_sign_in));
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof WalkthroughEditPresenter, 5));
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        // The bubble click reopens the panel, and tap is retried until its "SAVE EDITS" text can
        // be found and clicked.
        assertTrue(driver.waitFor(() -> AppDriver.tap(driver.current.getWindow().getDecorView(), "SAVE EDITS"), 5));
        assertTrue(driver.waitFor(() -> str(sdkApp.contents.get(id), "revision_id").equals("2"), 10));
        com.google.gson.JsonArray edited = sdkApp.contents.get(id).getAsJsonArray("steps");
        // Recapturing replaces step 0 instead of inserting a step, so index 0 now targets the
        // sign-in button and index 1 still holds the password step.
        assertTrue(edited.toString(), edited.get(0).toString().contains("btn_sign_in") && edited.get(1).toString().contains("ed_new_login_password"));
    }

    // --- helpers

    /** Records a walk-thru of taps on the log-in fields and saves it under the name; its capture as the stand-in keeps it. */
    private JsonObject record(String menuItem, String name) throws InterruptedException {
        // Recording starts from the Capture submenu, and menuItem selects either the plain or the
        // smart walk-thru.
        menu(driver, "Capture", menuItem);
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof WalkThruCaptureCampaign, 5));
        // Each touch while recording adds one step, in touch order: user name first, then
        // password.
        touch(driver.current.findViewById(R.id.ed_new_login_UserName));
        touch(driver.current.findViewById(R.id.ed_new_login_password));
        // The bubble's main view ends the recording, which brings up the naming dialog.
        views(driver.current.getWindow().getDecorView(), BubbleLayout.class).get(0).getMainBubbleView().performClick();
        assertTrue(driver.waitFor(() -> dialogWith("Walk-Thru Recorded") != null, 5));
        AlertDialog save = dialogWith("Walk-Thru Recorded");
        views(save.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // get(0) below takes the first walkthrough capture, so each test records once per run.
        assertTrue(driver.waitFor(() -> !captures("walkthrough").isEmpty(), 10));
        JsonObject walkThru = captures("walkthrough").get(0);
        assertEquals(name, str(walkThru, "name"));
        // The two touches above must give exactly two steps in client_ctx.
        assertEquals(2, walkThru.getAsJsonArray("client_ctx").size());
        return walkThru;
    }

    /**
     * Scans every capture the endpoint holds for sdkApp and keeps those whose "category" equals
     * the argument, in the endpoint's order; the result is empty when none match.
     */
    private List<JsonObject> captures(String category) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : SdkCaptureEndpoints.of(sdk).captures(sdkApp)) if (category.equals(str(c, "category"))) found.add(c);
        return found;
    }

    /** The app at its log-in screen, the editor signed in to power mode's menu. */
    private void toPowerModeMenu() throws Exception {
        driver.launch();
        // The session_started event shows that the SDK has started before the test moves through
        // the app's screens.
        assertTrue(driver.waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
        assertTrue(String.valueOf(driver.current), driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(30)));
        // The privacy screen has to be agreed to before the log-in screen appears.
        driver.current.findViewById(R.id.btnAgreeAndContinue).performClick();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(5)));
        powerModeLogIn(driver, EDITOR, PASSWORD);
        assertTrue(driver.waitFor(() -> StateManager.getInstance().getState() instanceof PowerModeMenu, 10));
    }

    /** Answers the dialogs shown in turn: the list item or button with each text. */
    private void pick(String... answers) throws InterruptedException {
        for (String answer : answers) {
            // The failure message lists the texts of whatever dialog is showing, or null when
            // there is none, to show why the answer was not found.
            assertTrue(answer + " in " + (shownDialog() == null ? null : views(shownDialog().getWindow().getDecorView(), TextView.class).stream().map(t -> t.getText().toString()).collect(java.util.stream.Collectors.toList())),
                    driver.waitFor(() -> shownDialog() != null && (itemIndex(shownDialog(), answer) >= 0 || AppDriver.tap(shownDialog().getWindow().getDecorView(), answer)), 5));
            // List items are not clicked inside the wait, so they are clicked here through the
            // shadow dialog at the index found.
            if (itemIndex(shownDialog(), answer) >= 0) shadowOf(shownDialog()).clickOnItem(itemIndex(shownDialog(), answer));
        }
    }

    /** A finger's tap on the view. */
    private void touch(View view) throws InterruptedException {
        // Both events share one down time, and the up event comes 50 ms later; the point is 5
        // pixels right of and below the view's top-left corner on screen, so it falls inside the
        // view.
        long down = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        // The predicate is never true, so the looper runs for the full 300 ms and the SDK can
        // handle the tap before the caller's next wait.
        driver.runUntil(a -> false, Duration.ofMillis(300));
    }

}
