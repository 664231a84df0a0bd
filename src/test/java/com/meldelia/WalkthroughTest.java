package com.meldelia;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldelia.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import abbi.io.abbisdk.ABBI;
import stubserver.SdkServer;

import static com.meldelia.SdkDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Walkthroughs over the app's screens, the web-view JS bridge, campaign texts in the user's language. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest extends SdkDriver {
    @Test
    public void aWalkthroughPointsAtTheLogInFieldsInTurnMovingOnByItsRulesOrWhenTheUserTapsThem() throws Exception {
        // Step 1 is written out in full because it has no element, only a rule: filter f1, set on
        // the content below.
        walkthrough(1501, "tour",
                // the first step waits (on the privacy screen) until its rule holds: the log-in screen is shown
                "{\"step_uuid\":1,\"stepType\":3,\"filter_view\":\"PrivacyPolicyActivity\",\"filter_id\":\"f1\"}",
                step(2, logIn(R.id.ed_new_login_UserName, EDIT), "Your email here", ""),
                // this step taps its field by itself (automation), after its delay
                step(3, logIn(R.id.ed_new_login_password, EDIT), "Then your password", ",\"automation\":{\"enabled\":true,\"delay\":300}"),
                step(4, logIn(R.id.btn_sign_in, "com.google.android.material.button.MaterialButton"), "And sign in", ""));
        // This must follow walkthrough(), which files the content under "1501". f1 is the filter
        // id that step 1 names.
        sdkApp.contents.get("1501").add("steps_filter", JsonParser.parseString("{\"f1\":\"VIEW(LoginActivity)\"}"));
        driver.launch();
        // The trigger below must come after the SDK's session has begun.
        assertTrue(driver.waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
        assertTrue(driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(20)));
        // The predicate is never true, so this only runs the app for one second before the
        // trigger.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        ABBI.trigger("tour");
        assertTrue(driver.waitFor(() -> stepEvent("step_imp", 1) != null, 10));
        driver.runUntil(a -> false, Duration.ofSeconds(2));
        assertTrue(events(sdkApp, "promo_imp").isEmpty()); // the rule doesn't hold yet: the walkthrough waits

        driver.current.findViewById(R.id.btnAgreeAndContinue).performClick();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30)));
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Your email here") && stepEvent("step_imp", 2) != null, 10));
        // There is one impression for the whole walkthrough, though two steps have shown.
        assertEquals(1, events(sdkApp, "promo_imp").size());
        assertEquals(null, stepEvent("step_imp", 3));
        // The tap lands at the field's middle and goes through the window, as a finger's would.
        tapOn(driver.current.findViewById(R.id.ed_new_login_UserName), 0, 0);
        assertTrue(driver.waitFor(() -> stepEvent("step_clk", 2) != null && stepEvent("step_clk", 3) != null, 10));
        assertEquals("5", str(stepEvent("step_clk", 3), "clk_reason")); // clicked by the walkthrough itself
        // The walkthrough's own tap on step 3's field gives that field the focus.
        assertTrue(driver.current.findViewById(R.id.ed_new_login_password).hasFocus());
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("And sign in") && stepEvent("step_imp", 4) != null, 10));
        assertTrue(!driver.visibleTexts().contains("Your email here"));
        tapOn(driver.current.findViewById(R.id.btn_sign_in), 0, 0);
        assertTrue(driver.waitFor(() -> event(sdkApp, "promo_clk", "clk_type", "abbi://ok") != null, 10));
        assertTrue(stepEvent("step_clk", 4) != null);
        assertTrue(!driver.visibleTexts().contains("And sign in"));
    }

    @Test
    public void aStepWhoseElementIsMissingWaitsForItToShow() throws Exception {
        walkthrough(1502, "wait", step(1, logIn(R.id.tv_reset_company_code, TEXT), "Change your company here", ""));
        toLogInAndTrigger("wait");
        View missing = driver.current.findViewById(R.id.tv_reset_company_code);
        // The element starts hidden on this screen, so step 1 has nothing to point at.
        assertEquals(View.GONE, missing.getVisibility());
        // For four seconds the element stays gone, and the step must still not show.
        driver.runUntil(a -> false, Duration.ofSeconds(4));
        assertEquals(null, stepEvent("step_imp", 1));
        assertTrue(!driver.visibleTexts().contains("Change your company here"));

        missing.setVisibility(View.VISIBLE); // the screen shows the element: the waiting step plays
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Change your company here") && stepEvent("step_imp", 1) != null, 10));
    }

    @Test
    public void aStepsPreviousStepButtonShowsTheStepBeforeIt() throws Exception {
        // The replace adds a Back button as widget 1 after the text widget: ..."text":"Step two"}}
        // becomes ..."text":"Step two"},"1":{...}}. It relies on step() writing exactly that text
        // once.
        walkthrough(1505, "back",
                step(1, logIn(R.id.ed_new_login_UserName, EDIT), "Step one", ""),
                step(2, logIn(R.id.ed_new_login_password, EDIT), "Step two", "").replace("\"text\":\"Step two\"}",
                        "\"text\":\"Step two\"},\"1\":{\"type\":\"btn\",\"text\":\"Back\",\"cta\":\"abbi://wt/step/prev\",\"cta_id\":9}"),
                step(3, logIn(R.id.btn_sign_in, "com.google.android.material.button.MaterialButton"), "Step three", ""));
        sdkApp.settings.add("custom_balloon", JsonParser.parseString("{\"enabled\":true}")); // the tooltips show their buttons
        // The settings only reach the SDK through a new start.
        newProcess();
        // This waits for one more session than already recorded, so an earlier start's session
        // doesn't pass the wait.
        toLogInAndTrigger("back", events(sdkApp, "session_started").size() + 1);
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Step one"), 10));
        tapOn(driver.current.findViewById(R.id.ed_new_login_UserName), 0, 0);
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Step two"), 10));

        assertTrue(AppDriver.tap(driver.current.getWindow().getDecorView(), "Back"));
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Step one") && !driver.visibleTexts().contains("Step two"), 10));
    }

    @Test
    public void anInputStepMovesOnWhenTheUserTypesInItsFieldAndPressesTheKeyboardsDoneKey() throws Exception {
        // The replace turns the step's click action into an input action. step() writes
        // "action":"click" exactly once.
        walkthrough(1506, "input",
                step(1, logIn(R.id.ed_new_login_UserName, EDIT), "Type your email", "").replace("\"action\":\"click\"", "\"action\":\"input\""),
                step(2, logIn(R.id.ed_new_login_password, EDIT), "Then your password", ""));
        toLogInAndTrigger("input");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Type your email") && stepEvent("step_imp", 1) != null, 10));
        EditText field = driver.current.findViewById(R.id.ed_new_login_UserName);
        tapOn(field, 0, 0); // the user taps the field to type in it: the step stays
        field.setText("dana@harborcrest.example");
        // Typing alone doesn't move an input step on.
        assertEquals(null, stepEvent("step_clk", 1));
        // the soft keyboard's Done key: its editor action comes without a key event
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(driver.waitFor(() -> stepEvent("step_clk", 1) != null, 10));
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Then your password") && stepEvent("step_imp", 2) != null, 10));
        assertTrue(!driver.visibleTexts().contains("Type your email"));
    }

    @Test
    public void theAppsWebViewGetsTheBridgeAndTheWalkthroughFindsTracksAndFollowsElementsOfThePage() throws Exception {
        // This captures an element inside the privacy screen's web view. The value of elementInfo
        // follows, and step() closes the object.
        String web = "{\"activity\":\"com.meldelia.ui.PrivacyPolicyActivity\",\"currentView\":\"PrivacyPolicyActivity\","
                + "\"path\":[{\"id\":" + R.id.wvPrivacyPolicy + ",\"viewClassCanonicalName\":\"android.webkit.WebView\"}],\"elementInfo\":";
        // elemDesc is a JSON object carried as a string, hence the escaped quotes.
        // "skippable":true lets step 2 pass when its element leaves the page.
        walkthrough(1503, "web",
                step(1, web + "{\"elemKey\":\"1\",\"elemDesc\":\"{\\\"tag\\\":\\\"button\\\",\\\"text\\\":\\\"I agree\\\"}\"}",
                        "Agree in the page", ""),
                step(2, web + "{\"elemKey\":\"2\",\"elemDesc\":\"{\\\"tag\\\":\\\"a\\\",\\\"text\\\":\\\"Terms\\\"}\"}",
                        "See the terms", "").replace("\"action\":\"click\"", "\"action\":\"click\",\"skippable\":true"));
        driver.launch();
        assertTrue(driver.waitFor(() -> !events(sdkApp, "session_started").isEmpty(), 20));
        assertTrue(driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(20)));
        WebView webView = driver.current.findViewById(R.id.wvPrivacyPolicy);

        // the SDK asks the page whether its scripts are loaded; once they are, it opens a message channel to the page
        pageAnswers(webView, "isBridgeLoaded", "true");
        // (Robolectric keeps only the last script run: the SDK's next check is left unanswered, so that its later calls are seen)
        ValueCallback<String> answered = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        assertTrue(driver.waitFor(() -> shadowOf(webView).getLastEvaluatedJavascriptCallback() != answered
                && shadowOf(webView).getLastEvaluatedJavascript().contains("isBridgeLoaded("), 5));
        // The SDK opens its channel only after the page's answer. pagePosts uses the newest port
        // pair.
        assertTrue(driver.waitFor(() -> !shadowOf(webView).getCreatedPorts().isEmpty(), 5));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        ABBI.trigger("web");
        // The frame {{20,40},{120,30}} reads as x 20, y 40, width 120, height 30 in page units.
        // Its middle, (80, 55), is tapped below.
        String found = pageAnswers(webView, "findElement",
                "{\"elemKey\":\"1\",\"elemFrame\":\"{{20,40},{120,30}}\",\"visibleState\":1,\"elemProps\":{\"label\":\"I agree\",\"type\":\"button\"}}");
        // The script the SDK ran must carry the element's key and description. On failure the
        // script is the assertion message.
        assertTrue(found, found.contains("I agree") && found.contains("\"elemKey\":\"1\""));
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Agree in the page") && stepEvent("step_imp", 1) != null, 10));
        assertTrue(driver.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("trackElement"), 5));

        // the user taps the element in the page: the walkthrough stops tracking it and moves on
        float density = webView.getResources().getDisplayMetrics().density;
        // Page units times the density give view pixels. At density 2 the tap lands at (160, 110)
        // from the web view's corner.
        tapOn(webView, (int) (80 * density), (int) (55 * density));
        assertTrue(driver.waitFor(() -> stepEvent("step_clk", 1) != null, 10));
        pageAnswers(webView, "findElement", "{\"elemKey\":\"2\",\"elemFrame\":\"{{20,100},{60,20}}\",\"visibleState\":1}");
        assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("See the terms") && stepEvent("step_imp", 2) != null, 10));

        // the page reports the element gone: the skippable step is passed
        pagePosts(webView, "{\"type\":\"visibilityChanged\",\"data\":{\"elemKey\":\"2\",\"visibleState\":-1}}");
        assertTrue(driver.waitFor(() -> stepEvent("step_clk", 2) != null && event(sdkApp, "promo_clk", "clk_type", "abbi://ok") != null, 10));
    }

    @Test
    public void aMultiLanguageAppShowsCampaignTextsInTheUsersLanguage() throws Exception {
        // This is set before newProcess() so the restarted SDK reads it.
        sdkApp.settings.add("account_settings", JsonParser.parseString("{\"multi_language_enabled\":true}"));
        // These keys match the widgets' translatableFields: t-hello for the text, t-ok for the
        // button.
        sdkApp.languages.put("fr", JsonParser.parseString("{\"t-hello\":\"Bienvenue à bord\",\"t-ok\":\"Compris\"}").getAsJsonObject());
        sdkApp.promotions.add(JsonParser.parseString("{\"_id\":1504,\"key\":\"hello\",\"trigger\":-1,\"cap\":-1,\"priority\":1,"
                + "\"enabled\":true,\"revision_id\":\"1\"}"));
        sdkApp.contents.put("1504", JsonParser.parseString("{\"cls\":\"PROMOTION_BUILDER\",\"key\":\"hello\",\"version\":1,"
                + "\"components\":{\"0\":{\"type\":\"promotion\",\"canvas\":0}},\"canvas\":{\"0\":{\"style\":{\"width\":\"80%\",\"height\":\"60%\"},"
                + "\"widgets\":{\"0\":{\"type\":\"text\",\"text\":\"Welcome aboard\",\"translatableFields\":{\"text\":\"t-hello\"},"
                + "\"style\":{\"width\":\"100%\",\"height\":\"40px\"}},\"1\":{\"type\":\"btn\",\"text\":\"Got it\",\"cta\":\"abbi://ok\","
                + "\"cta_id\":1,\"translatableFields\":{\"text\":\"t-ok\"},\"style\":{\"width\":\"50%\",\"height\":\"40px\"}}}}}}").getAsJsonObject());
        // The default locale is global to the JVM. It is restored in finally so later tests don't
        // run in French.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE); // the user's device speaks French
        try {
            newProcess(); // the app starts again, with these settings and in this language
            toLogInAndTrigger("hello", events(sdkApp, "session_started").size() + 1);
            assertTrue(driver.waitFor(() -> driver.visibleTexts().contains("Bienvenue à bord"), 10));
            assertTrue(driver.visibleTexts().contains("Compris"));
            assertTrue(!driver.visibleTexts().contains("Welcome aboard"));
            // The impression records the language its texts were shown in.
            assertTrue(events(sdkApp, "promo_imp").size() == 1 && str(events(sdkApp, "promo_imp").get(0), "multi_lang").equals("fr"));
        } finally {
            Locale.setDefault(before);
        }
    }

    // --- helpers

    private static final String EDIT = "com.google.android.material.textfield.TextInputEditText";
    private static final String TEXT = "com.google.android.material.textview.MaterialTextView";

    /** Robolectric's web view measures 0 x 0: it is given the place it fills on a device, above the screen's button. */
    private void fillItsPlace(WebView webView) {
        View button = driver.current.findViewById(R.id.btnAgreeAndContinue);
        // This is the top of the button's margin box, where the web view must end. For example,
        // button top 1500 with margin 16 gives bottom 1484.
        int top = button.getTop() - ((android.view.ViewGroup.MarginLayoutParams) button.getLayoutParams()).topMargin;
        // Only right and bottom change; left and top stay as laid out.
        webView.setRight(((View) webView.getParent()).getWidth());
        webView.setBottom(top);
    }

    /** The page answers the SDK's last call of the JS function with the value; returns the script the SDK ran. */
    private String pageAnswers(WebView webView, String function, String value) throws InterruptedException {
        assertTrue(function, driver.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(function + "("), 10));
        // The script is read before answering: the answer may make the SDK run another script, and
        // only the last one is kept.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (function.equals("findElement")) fillItsPlace(webView); // the SDK then checks the web view is seen
        // The value goes to the callback of whichever script ran last.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        return script;
    }

    /** The page posts the message to the SDK, on the port the SDK handed it. */
    private void pagePosts(WebView webView, String message) {
        List<RoboWebMessagePort[]> ports = shadowOf(webView).getCreatedPorts();
        // In the newest pair, the second port is the page's end, so a message posted on it reaches
        // the SDK's end.
        ports.get(ports.size() - 1)[1].postMessage(new WebMessage(message));
    }

    private JsonObject stepEvent(String type, int step) {
        // Comparing as strings matches a step_idx sent as a number or as a string. The first match
        // is returned, or null if none.
        for (JsonObject e : events(sdkApp, type)) if (str(e, "step_idx").equals(String.valueOf(step))) return e;
        return null;
    }

    /** A touch at the point of the view (its middle when 0, 0), as the user's finger gives it to the window. */
    private void tapOn(View target, int dx, int dy) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // An offset of 0 means the middle, so a point on the view's left or top edge can't be
        // chosen.
        float x = at[0] + (dx == 0 ? target.getWidth() / 2f : dx), y = at[1] + (dy == 0 ? target.getHeight() / 2f : dy);
        View root = driver.current.getWindow().getDecorView();
        // Down and up share the down time, and the up comes 50 ms later: a short tap.
        long now = SystemClock.uptimeMillis();
        // Dispatching at the decor view sends the touch through the window's whole view tree.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void toLogInAndTrigger(String key) throws InterruptedException {
        // One session: the first start of this process.
        toLogInAndTrigger(key, 1);
    }

    /** From the launcher to the log-in screen (once the SDK's session of this start began), where the app triggers the campaign. */
    private void toLogInAndTrigger(String key, int sessions) throws InterruptedException {
        driver.launch();
        // Using >= lets a later session pass as well.
        assertTrue(driver.waitFor(() -> events(sdkApp, "session_started").size() >= sessions, 20));
        assertTrue(driver.runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(20)));
        driver.current.findViewById(R.id.btnAgreeAndContinue).performClick();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30)));
        // The app runs for one second before the trigger, as in the first test.
        driver.runUntil(a -> false, Duration.ofSeconds(1));
        ABBI.trigger(key);
    }

    /** A walkthrough waiting for the API trigger key, with the steps (JSON objects). */
    private void walkthrough(long id, String key, String... steps) {
        // The promotion and its content share the id; the content is filed under
        // String.valueOf(id).
        sdkApp.promotions.add(JsonParser.parseString("{\"_id\":" + id + ",\"key\":\"" + key + "\",\"trigger\":-1,\"cap\":-1,"
                + "\"priority\":1,\"enabled\":true,\"revision_id\":\"1\"}").getAsJsonObject());
        JsonObject content = JsonParser.parseString("{\"cls\":\"WALKTHROUGH\",\"key\":\"" + key + "\",\"version\":1}").getAsJsonObject();
        JsonArray list = new JsonArray();
        // Each step must be complete JSON, or JsonParser throws JsonSyntaxException.
        for (String s : steps) list.add(JsonParser.parseString(s));
        content.add("steps", list);
        sdkApp.contents.put(String.valueOf(id), content);
    }

    /** How a capture on the log-in screen describes its view: the view's id and class (a JSON object missing its closing brace). */
    private static String logIn(int viewId, String viewClass) {
        // The object is left open so fields can follow it; step() closes it.
        return "{\"activity\":\"com.meldelia.ui.login.LoginActivity\",\"currentView\":\"LoginActivity\","
                + "\"path\":[{\"id\":" + viewId + ",\"viewClassCanonicalName\":\"" + viewClass + "\"}]";
    }

    /** A step whose tooltip shows the text at the captured element; a tap on the element moves the walkthrough on. */
    private static String step(int uuid, String capture, String text, String more) {
        // more goes straight after stepType, so it is either empty or starts with a comma. The
        // first brace after capture closes it, and the next two close the element and "elements".
        return "{\"step_uuid\":" + uuid + ",\"elementid\":" + uuid + ",\"stepType\":1" + more + ","
                + "\"elements\":{\"" + uuid + "\":{\"action\":\"click\",\"cta\":\"abbi://wt/step\",\"cta_id\":" + uuid
                + ",\"data\":" + capture + "}}},"
                + "\"components\":{\"0\":{\"type\":\"tooltip\",\"canvas\":0,\"elementid\":" + uuid + "}},"
                + "\"canvas\":{\"0\":{\"style\":{},\"widgets\":{\"0\":{\"type\":\"text\",\"text\":\"" + text + "\"}}}}}";
    }

}
