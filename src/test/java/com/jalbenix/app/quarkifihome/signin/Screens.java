package com.jalbenix.app.quarkifihome.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.jalbenix.app.quarkifihome.AppHost;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The host's and the user's part on the sign-in screens: time passing, taps, the sign-in answer. */
class Screens {

    /** Lets about the given app time pass: background threads work, delayed posts come due. */
    static void run(long appMillis) {
        for (long t = 0; t < appMillis; t += 100) {
            AppHost.idle(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The next activity the app starts within the given app time, or null. */
    static Intent next(long appMillis) {
        for (long t = 0; t <= appMillis; t += 100) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            run(100);
        }
        return null;
    }

    static void assertStarts(Class<?> screen, Intent started) {
        assertNotNull("nothing started, expected " + screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** Google's sign-in screen answers the request the activity made (a fragment's one too). */
    static void answerSignIn(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        run(100);
    }

    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text, null);
        assertNotNull("no visible '" + text + "'", view);
        view.performClick();
        run(100);
    }

    /** Finds the visible view showing the text; collects all visible texts into the list if given. */
    static View find(View view, String text, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (texts != null) {
                texts.add(((TextView) view).getText().toString());
            }
            if (text != null && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, texts);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
