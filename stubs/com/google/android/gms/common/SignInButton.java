/*
 * Stand-in for Google Play services' SignInButton, not the library: a frame holding one plain
 * button whose clicks go to the listener set on the SignInButton. Size picks the label, colour
 * scheme the button's colours.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Scope;

public final class SignInButton extends FrameLayout implements View.OnClickListener {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    private final Button button;
    private OnClickListener listener;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setSize(SIZE_STANDARD);
        setColorScheme(COLOR_LIGHT);
    }

    public void setSize(int buttonSize) {
        button.setText(buttonSize == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }

    public void setColorScheme(int colorScheme) {
        if (colorScheme == COLOR_DARK) {
            button.setBackgroundColor(Color.parseColor("#4285F4"));
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundColor(Color.WHITE);
            button.setTextColor(Color.parseColor("#5F6368"));
        }
    }

    public void setScopes(Scope[] scopes) {
        // The scopes change nothing on this button; sign-in takes them from the client's options.
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        listener = l;
        super.setOnClickListener(l);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(this);
        }
    }
}
