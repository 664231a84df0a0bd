package com.meldelia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would under Robolectric: starts the launcher activity from the manifest, then
 * lets the app's own flow go on, creating each activity the app starts, while the main looper and real
 * time run (network answers and the app's timers arrive on them).
 */
public class AppDriver {
    static {
        // On Android the VM names itself Dalvik; Retrofit reads that to deliver its callbacks on the main thread
        System.setProperty("java.vm.name", "Dalvik");
    }

    public final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric keeps the app's singletons from one test to the next: start them as a new process would. */
    public AppDriver() {
        com.meldelia.web.WebKeys.INSTANCE.setWALLET_LOGIN("");
        com.meldelia.web.WebKeys.INSTANCE.setWalletLogin(true);
        com.meldelia.web.WebKeys.INSTANCE.setSelectedSales(null);
        com.meldelia.web.WebKeys.INSTANCE.setChatInboxList(new ArrayList<>());
        com.meldelia.utils.AppConstants.INSTANCE.setCurrentChatTabSelectPosition(0);
    }
    public Activity current;
    /** The app's task: the screens started and not finished, the current one on top. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * getLastRequestedPermission keeps returning the same request. Remembering the one already
     * answered stops each 50 ms pass from granting and calling back again.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return show(intent);
    }

    /** Whether the intent opens one of the app's own screens (not the system's, such as a permission dialog). */
    public boolean isAppScreen(Intent intent) {
        // An intent that nothing in the app resolves, such as the system's permission dialog, is
        // dropped instead of started.
        return intent.getComponent() != null || app.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /** Creates, starts and resumes the activity the intent names. */
    public Activity show(Intent intent) {
        try {
            ActivityInfo info = intent.getComponent() != null
                    ? app.getPackageManager().getActivityInfo(intent.getComponent(), 0)
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo;
            // For an activity-alias, the class to build is its target, not the alias's name.
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            // Only both flags together clear the task; FLAG_ACTIVITY_NEW_TASK alone stacks the new
            // screen on the old ones.
            if ((intent.getFlags() & newTask) == newTask) clearTask();
            ActivityController<? extends Activity> below = stack.peek();
            // The steps follow the platform's order: the screen below pauses, the new one is
            // created, started and resumed, and only then is the one below stopped. A screen below
            // that is already finishing is not stopped here.
            if (below != null && state(below).isAtLeast(Lifecycle.State.RESUMED)) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (below != null && !below.get().isFinishing()) below.stop();
            stack.push(controller);
            current = controller.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return current;
    }

    /** Runs the app until the current screen satisfies the condition, or the time runs out. */
    public boolean runUntil(Predicate<Activity> done, Duration limit) throws InterruptedException {
        long end = System.currentTimeMillis() + limit.toMillis();
        while (System.currentTimeMillis() < end) {
            // Moves the main looper's clock 50 ms ahead, then sleeps 50 ms of real time below so
            // that network threads can post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            allowPermissions();
            // Only one started activity is taken per pass, and any others wait for the next round.
            // An intent that is not one of the app's screens is consumed and dropped.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && isAppScreen(next)) show(next);
            closeFinished();
            // current is null after a cleared task or once every screen has finished, and then the
            // condition is never tested.
            if (current != null && done.test(current)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** A start with FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK: the task's screens are finished and destroyed first, as Android does. */
    private void clearTask() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> old = stack.pop();
            Activity a = old.get();
            Lifecycle.State state = a instanceof LifecycleOwner
                    ? ((LifecycleOwner) a).getLifecycle().getCurrentState() : Lifecycle.State.CREATED;
            if (state.isAtLeast(Lifecycle.State.RESUMED)) old.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) old.stop();
            // finish() comes before destroy() so that isFinishing() is already true while the
            // activity tears down.
            a.finish();
            old.destroy();
        }
        current = null;
    }

    /** Destroys the screens that finished, handing a result to the screen below and resuming it, as Android does. */
    private void closeFinished() {
        // This is a loop because removing the top screen can uncover one that finished while it
        // was covered.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            Lifecycle.State state = state(finished); // a screen below that finished is paused already: not twice
            if (state.isAtLeast(Lifecycle.State.RESUMED)) finished.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) finished.stop();
            finished.destroy();
            ActivityController<? extends Activity> below = stack.peek();
            if (below == null) break;
            ShadowActivity result = shadowOf(finished.get());
            try {
                shadowOf(below.get()).receiveResult(finished.get().getIntent(), result.getResultCode(), result.getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with startActivity: nothing to hand back
            }
            // A screen below that is itself finishing is not resumed; the next round of the loop
            // closes it.
            if (!below.get().isFinishing()) below.restart().resume();
        }
        current = stack.isEmpty() ? null : stack.peek().get();
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> c) {
        // Activities that are not LifecycleOwners count as resumed here, so they always get both
        // pause and stop. clearTask treats them as only created.
        return c.get() instanceof LifecycleOwner ? ((LifecycleOwner) c.get()).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
    }

    /** The user allows what the current screen asks for in the system's permission dialog. */
    private void allowPermissions() {
        if (current == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested permission
        // is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user leaves the app (home button): the task's screens still started are stopped, the current one last. */
    public void toBackground() {
        ActivityController<? extends Activity> top = stack.peek();
        for (ActivityController<? extends Activity> c : stack) {
            Activity a = c.get();
            // The top screen is skipped here because it must pause before it stops, which happens
            // below.
            if (c != top && a instanceof LifecycleOwner
                    && ((LifecycleOwner) a).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) c.stop();
        }
        if (top != null) top.pause().stop();
    }

    /** The user comes back to the app: the current screen is started and resumed again. */
    public void toForeground() {
        ActivityController<? extends Activity> top = stack.peek();
        if (top != null) top.restart().resume();
    }

    public boolean runUntilScreen(Class<? extends Activity> screen, Duration limit) throws InterruptedException {
        return runUntil(screen::isInstance, limit);
    }

    /** From the launcher to the log-in screen, then signs in with the email and password as a user types them. */
    public boolean logIn(String email, String password) throws InterruptedException {
        if (!toLogIn()) return false;
        ((TextView) current.findViewById(R.id.ed_new_login_UserName)).setText(email);
        ((TextView) current.findViewById(R.id.ed_new_login_password)).setText(password);
        current.findViewById(R.id.btn_sign_in).performClick();
        return true;
    }

    /** From the launcher to the log-in screen, accepting the privacy policy it asks for first. */
    public boolean toLogIn() throws InterruptedException {
        launch();
        if (!runUntilScreen(com.meldelia.ui.login.LoginActivity.class, Duration.ofSeconds(30))) return false;
        // the log-in screen first asks to accept the privacy policy
        if (!runUntilScreen(com.meldelia.ui.PrivacyPolicyActivity.class, Duration.ofSeconds(5))) return false;
        current.findViewById(R.id.btnAgreeAndContinue).performClick();
        return runUntilScreen(com.meldelia.ui.login.LoginActivity.class, Duration.ofSeconds(5));
    }

    /** Taps the view showing the text (or its clickable parent) inside the view; false if none shows it. */
    public static boolean tap(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            return target.performClick();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Opens the dashboard's side menu and taps the item with the label. */
    public boolean tapMenu(String label) throws InterruptedException {
        current.findViewById(R.id.imgBack).performClick();
        // the items below the screen's end are shown as the list is scrolled
        return runUntil(a -> a instanceof com.meldelia.ui.dashborad.DashBoardActivity && tapOrScroll(a.findViewById(R.id.rv_left_menu), label),
                Duration.ofSeconds(10));
    }

    private static boolean tapOrScroll(View list, String label) {
        if (tap(list, label)) return true;
        // Scrolls 300 px per try. New rows are bound on the looper's next pass, and runUntil's
        // next round looks for the label again.
        list.scrollBy(0, 300);
        return false;
    }

    /** Runs the app until the condition holds; false if the seconds pass first. */
    public boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        return runUntil(a -> condition.getAsBoolean(), Duration.ofSeconds(seconds));
    }

    /** The texts the current screen shows, in layout order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped along with its whole subtree. Views that are visible
        // but scrolled off screen still count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Empty text falls back to the hint, in brackets so it cannot be mistaken for typed
            // text: the hint "Email" gives "[Email]".
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add("[" + hint + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
