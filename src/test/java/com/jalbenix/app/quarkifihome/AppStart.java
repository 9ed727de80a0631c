package com.jalbenix.app.quarkifihome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * The start: plays the host's part for the app under Robolectric, with the cloud and device
 * stand-ins running on this machine. It launches the manifest's launcher activity, runs the main
 * looper, starts each activity the app asks for and prints each screen it reaches (class name and
 * the texts of its visible views). As the user it taps Skip on the intro and the sign-in button;
 * as Google's sign-in screen it answers with the account given as the first program argument or
 * -Dapp.account=EMAIL (with none, sign-in fails and the chain stays on the sign-in screen).
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final int MAX_SCREENS = 10;

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("app.account", args[0]);
        }
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start(0);
        DeviceStandIn devices = new DeviceStandIn();
        devices.addDevice("SWITCH2", "542721", "{}");
        devices.start();
        AppHost.pointAtThisMachine(cloud.baseUrl());
        AppHost.startGateway();
        String account = System.getProperty("app.account");
        if (account != null) {
            GoogleSignInApi.setAccountForRun(account, account, account.replaceAll("@.*", ""));
        }
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            System.out.println("No launcher activity in the manifest");
            return;
        }
        Intent next = launch.setClassName(app, found.get(0).activityInfo.name);
        for (int i = 0; i < MAX_SCREENS && next != null; i++) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("Screen not built yet: " + next.getComponent().getClassName());
                return;
            }
            next = follow(Robolectric.buildActivity(cls, next).setup().get());
        }
        devices.stop();
        cloud.stop();
    }

    /**
     * Runs the app (background threads, and the looper's clock) for up to 6 s of app time until it
     * starts another activity; prints the screen once it has settled (1 s) and then taps it.
     */
    static Intent follow(Activity activity) {
        boolean shown = false;
        for (int step = 0; step < 60; step++) {
            AppHost.idle(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && GoogleSignInApi.ACTION_SIGN_IN.equals(started.getAction())) {
                shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
            } else if (started != null && started.getComponent() != null) {
                if (!shown) {
                    printScreen(activity);
                }
                return started;
            } else if (step == 10) {
                printScreen(activity);
                shown = true;
                tap(activity);
            }
        }
        return null;
    }

    /** The user's part: Skip on the intro, or the sign-in button when an account is given. */
    static void tap(Activity activity) {
        View skip = findText(activity.getWindow().getDecorView(), "Skip");
        View signIn = activity.findViewById(R.id.sign_in_button);
        if (skip != null) {
            skip.performClick();
        } else if (signIn != null && System.getProperty("app.account") != null) {
            signIn.performClick();
        }
    }

    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void printScreen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getName() + " " + texts);
    }

    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
