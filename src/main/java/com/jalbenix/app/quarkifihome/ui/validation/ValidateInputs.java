/*
 * Wraps any TextView subclass in a new TextViewInputValidator, returned as an InputValidator.
 */
package com.jalbenix.app.quarkifihome.ui.validation;

import android.widget.TextView;

public class ValidateInputs {

    public static <T extends TextView> InputValidator validate(T textView) {
        return new TextViewInputValidator<>(textView);
    }
}
