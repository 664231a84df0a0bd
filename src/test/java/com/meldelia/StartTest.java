/*
 * Robolectric tests drive the app's start from launch to the log-in screen, using the driver and
 * stub server the base class provides. Each test edits the server's company data first and only
 * then launches, so the changed data is what the start receives.
 */
package com.meldelia;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import com.meldelia.ui.companycode.CompanyCodeActivity;
import com.meldelia.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: launcher, company design from the server, splash, log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void launcherReachesLoginWithTheCompanyDesign() throws Exception {
        driver.launch();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30)));
        Button signIn = driver.current.findViewById(R.id.btn_sign_in);
        // The cast expects the button's styled background to be a GradientDrawable. The expected
        // fill and text colours are the stub company's design.
        assertEquals(Color.parseColor("#0B6E4F"), ((GradientDrawable) signIn.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#FFFFFF"), signIn.getCurrentTextColor());
    }

    @Test
    public void splashWithTheCompanysBackgroundImageGoesOnToLogIn() throws Exception {
        File image = new File(driver.app.getCacheDir(), "splash.png");
        // A blank 8 x 8 PNG is enough: it only has to be a readable image at the path the server
        // hands out.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        // This is set before launch, so the design fetched at start carries the image path.
        server.companies.get("HARBORCREST").addProperty("app_splash_background_image", image.getAbsolutePath());
        driver.launch();
        assertTrue(driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30)));
    }

    @Test
    public void unknownCompanyCodeStaysOnTheLauncherWithTheServersMessage() throws Exception {
        // Removing the entry keyed by the app's own code resource leaves the server no company for
        // that code.
        server.companies.remove(driver.app.getString(R.string.c_code));
        driver.launch();
        // The toast is polled until the timeout, not checked once, because the server's answer
        // comes only after the launch has run for a while.
        assertTrue(driver.runUntil(a -> "Invalid company code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())),
                Duration.ofSeconds(15)));
        assertTrue(driver.current instanceof CompanyCodeActivity);
    }
}
