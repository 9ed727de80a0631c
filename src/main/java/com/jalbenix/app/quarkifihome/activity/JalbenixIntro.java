/*
 * Shows four onboarding slides with the AppIntro library. Done and Skip both open
 * StartLoginLauncher and finish this activity, so Back does not return to the slides.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.jalbenix.app.quarkifihome.R;

public class JalbenixIntro extends AppIntro {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 21 the status bar takes the accent colour in place of a translucent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

        // Each slide takes a title, a description, a drawable and a background colour parsed from
        // a hex string.
        addSlide(AppIntroFragment.newInstance("Welcome to Qcenz World\nQcenz is Control", "You are always at home.\nAccess & control anytime, anywhere", R.drawable.slide_04, Color.parseColor("#8cc2c6")));
        addSlide(AppIntroFragment.newInstance("Qcenz is Protection", "Sense, Detect, Protect.\n24*7 protection with motion, smoke, gas to detect intrusions & dangers", R.drawable.slide_02, Color.parseColor("#bbb7c6")));
        addSlide(AppIntroFragment.newInstance("Qcenz is Saving", "Use less, Waste less, Pay less.\nIntelligent devices learn when & how long to stay on", R.drawable.slide_03, Color.parseColor("#89b7cb")));
        addSlide(AppIntroFragment.newInstance("Qcenz is Convenience", "Wander! Carefree!!\nChase your travel plans and let your virtual concierge take care of your home", R.drawable.slide_01, Color.parseColor("#92cb88")));

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Finishing removes the intro from the back stack after the login screen starts.
        startActivity(new Intent(JalbenixIntro.this, StartLoginLauncher.class));
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        startActivity(new Intent(JalbenixIntro.this, StartLoginLauncher.class));
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // Only delegates to AppIntro and adds no behaviour of its own.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
