/*
 * Signs a seeded user in against the test server and checks the share screen, the my-network
 * screen and the in-app content screen, all reached from the dashboard side menu. Tests first edit
 * the server's records, the company's dashboard settings or its company entry, so the screens read
 * the changed values when they load. What the app hands to other apps is read from Robolectric's
 * queue of started activities, and what it shows in a WebView from the WebView's shadow.
 */
package com.meldelia;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.meldelia.model.SharingList;
import com.meldelia.ui.LoadInAppContentActivity;
import com.meldelia.ui.dashborad.DashBoardActivity;
import com.meldelia.ui.downtier.MyNetworkActivity;
import com.meldelia.ui.share.ShareAdapter;
import com.meldelia.ui.share.ShareAdvocateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share, my network and the in-app web content, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {
    private String base() {
        // The server address from the system property named by AppServer.SETTING, or
        // AppServer.DEFAULT_URL; the app builds its links on it.
        return System.getProperty(AppServer.SETTING, AppServer.DEFAULT_URL);
    }

    /** The company's dashboard settings, as the server holds them. */
    private JsonObject settings() {
        // The dashboard settings are keyed by company id, and "7" is the signed-in user's company.
        return server.table("dashboard_settings").get("7");
    }

    private void openFromMenu(String label, Class<? extends android.app.Activity> screen) throws Exception {
        assertTrue(driver.logIn("dana@harborcrest.example", "Harbor#2024"));
        assertTrue(driver.runUntil(a -> a instanceof DashBoardActivity
                && ((RecyclerView) a.findViewById(R.id.rv_left_menu)).getAdapter() != null, Duration.ofSeconds(30)));
        assertTrue(driver.tapMenu(label));
        assertTrue(driver.runUntilScreen(screen, Duration.ofSeconds(10)));
    }

    /** An app on the device that takes ACTION_SEND text, as the share screen looks for. */
    private void installSendApp(String packageName, String activityName) {
        // The intent matches what the share screen looks for, so the registered app is found as
        // installed.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(send, info);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the clipboard's current clip, as the copy buttons place it.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void shareSendsTheReferralLinkThroughEachAllowedChannel() throws Exception {
        JsonObject permission = settings().getAsJsonObject("sharing_permission");
        // The flags are strings; each channel set to "true" is offered.
        for (String channel : new String[]{"facebook", "twitter", "email", "whatsapp", "sms", "referral_share"})
            permission.addProperty(channel, "true");
        // Set to "false", this channel must not be offered.
        permission.addProperty("nextdoor", "false");
        openFromMenu("Spread The Word", ShareAdvocateActivity.class);
        assertTrue(driver.runUntil(a -> ((RecyclerView) a.findViewById(R.id.rv_share_referral_link)).getAdapter() != null,
                Duration.ofSeconds(10)));
        RecyclerView channels = driver.current.findViewById(R.id.rv_share_referral_link);
        List<String> names = new ArrayList<>();
        for (SharingList item : ((ShareAdapter) channels.getAdapter()).getList()) names.add(item.getSharingName());
        // Nextdoor is not allowed by the company
        assertEquals(List.of("Facebook", "Twitter", "Email", "WhatsApp", "SMS"), names);
        // The rows must be laid out before getChildAt, so a child's index matches its position in
        // names.
        driver.runUntil(a -> channels.getChildCount() == names.size(), Duration.ofSeconds(2));
        // Each channel's message is this text followed by the channel name, e.g. the SMS one ends
        // in "?via=sms".
        String message = "I recommend HarborCrest \n\n " + base() + "refer/DANA1?via=";

        channels.getChildAt(names.indexOf("SMS")).performClick();
        Intent sms = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An empty smsto: address leaves the recipient to the user.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(message + "sms", sms.getStringExtra("sms_body"));

        channels.getChildAt(names.indexOf("Email")).performClick();
        Intent email = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(message + "email", email.getStringExtra(Intent.EXTRA_TEXT));

        channels.getChildAt(names.indexOf("WhatsApp")).performClick();
        Intent whatsApp = shadowOf(driver.app).getNextStartedActivity();
        // The intent is bound to that package rather than left to a chooser.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(message + "whatsapp", whatsApp.getStringExtra(Intent.EXTRA_TEXT));

        // Twitter and Facebook go to their apps when installed, else say so
        channels.getChildAt(names.indexOf("Twitter")).performClick();
        // With no app registered for the channel, a toast says so and nothing is started.
        assertEquals("Twitter App is not installed", ShadowToast.getTextOfLatestToast());
        installSendApp("com.twitter.android", "com.twitter.composer.ComposerActivity");
        installSendApp("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        channels.getChildAt(names.indexOf("Twitter")).performClick();
        Intent twitter = shadowOf(driver.app).getNextStartedActivity();
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        assertEquals(message + "twitter", twitter.getStringExtra(Intent.EXTRA_TEXT));
        channels.getChildAt(names.indexOf("Facebook")).performClick();
        // This channel is sent through a chooser; the intent bound to the app is inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(driver.app).getNextStartedActivity();
        Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals(message + "facebook", facebook.getStringExtra(Intent.EXTRA_TEXT));

        // the suggested post goes to the clipboard
        assertEquals("I recommend HarborCrest",
                ((TextView) driver.current.findViewById(R.id.ed_my_down_tier_suggest_message)).getText().toString());
        driver.current.findViewById(R.id.btn_copy_to_clipboard).performClick();
        assertEquals("I recommend HarborCrest", clipboard());
    }

    @Test
    public void myNetworkShowsTheDownTierAndOpensTierPageAndTrainingDocument() throws Exception {
        openFromMenu("My Crew", MyNetworkActivity.class);
        // The member count fills in only when the network data has loaded, so the wait is on its
        // text.
        assertTrue(driver.runUntil(a -> "1".equals(((TextView) a.findViewById(R.id.tv_my_down_tier_member)).getText().toString()),
                Duration.ofSeconds(10)));
        // Earned and pending amounts are shown as dollars with two decimals.
        assertEquals("$40.00", ((TextView) driver.current.findViewById(R.id.tv_my_down_tier_earned)).getText().toString());
        assertEquals("$15.00", ((TextView) driver.current.findViewById(R.id.tv_my_down_tier_pending)).getText().toString());

        // the affiliate code goes to the clipboard
        ((View) driver.current.findViewById(R.id.tv_icon_copy_affiliate_code).getParent()).performClick();
        assertEquals("DANA1", clipboard());

        ((View) driver.current.findViewById(R.id.tv_icon_team_tiers_member).getParent()).performClick();
        assertTrue(driver.runUntilScreen(LoadInAppContentActivity.class, Duration.ofSeconds(5)));
        WebView web = driver.current.findViewById(R.id.webView_privacy);
        // The tier page is built from the server address plus the user's id.
        assertEquals(base() + "tier-page?user_id=1", shadowOf(web).getLastLoadedUrl());
        driver.current.findViewById(R.id.imgBack).performClick();
        assertTrue(driver.runUntilScreen(MyNetworkActivity.class, Duration.ofSeconds(5)));

        // the training document (a Word file) opens through the document viewer
        ((View) driver.current.findViewById(R.id.tv_icon_training_document_link).getParent()).performClick();
        assertTrue(driver.runUntilScreen(LoadInAppContentActivity.class, Duration.ofSeconds(5)));
        web = driver.current.findViewById(R.id.webView_privacy);
        // A Word file opens through a document viewer URL that wraps the file's address.
        assertEquals("https://docs.google.com/viewer?url=https://harborcrest.example/docs/advocate-training.docx",
                shadowOf(web).getLastLoadedUrl());
        // a video in the page goes full screen in landscape, and back (MeldeliaWebView has no such mode)
        View video = new View(driver.current);
        // Showing a custom view makes the screen request landscape and attach the view to the
        // window's decor view; the callback passed does nothing.
        web.getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, driver.current.getRequestedOrientation());
        assertEquals(driver.current.getWindow().getDecorView(), video.getParent());
        web.getWebChromeClient().onHideCustomView();
        // Hiding the custom view detaches it again.
        assertNull(video.getParent());
    }

    @Test
    public void inAppContentShowsHtmlFromPreferencesAndHandsPdfToAViewer() throws Exception {
        JsonObject company = server.companies.get("HARBORCREST");
        // Type "1" makes the screen show the company's HTML text instead of loading a page.
        company.addProperty("privacy_policy_type", "1");
        company.addProperty("franchisee_privacy_policy", "<h3>HarborCrest keeps your data private</h3>");
        settings().addProperty("how_app_works", "https://harborcrest.example/docs/how-it-works.pdf");
        openFromMenu("Privacy Policy", LoadInAppContentActivity.class);
        WebView web = driver.current.findViewById(R.id.webView_privacy);
        assertNotNull(shadowOf(web).getLastLoadData());
        // The page was loaded as Base64 data, so it is decoded before comparing it with the HTML
        // set above.
        assertEquals("<h3>HarborCrest keeps your data private</h3>", new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT)));
        driver.current.findViewById(R.id.imgBack).performClick();
        assertTrue(driver.runUntilScreen(DashBoardActivity.class, Duration.ofSeconds(5)));

        assertTrue(driver.tapMenu("How The App Works"));
        assertTrue(driver.runUntilScreen(LoadInAppContentActivity.class, Duration.ofSeconds(5)));
        // A PDF is not shown in the WebView but handed to another app as ACTION_VIEW with its
        // type.
        Intent pdf = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("https://harborcrest.example/docs/how-it-works.pdf", pdf.getDataString());
        // The content screen stays open after handing the PDF off.
        assertFalse(driver.current.isFinishing());
    }
}
