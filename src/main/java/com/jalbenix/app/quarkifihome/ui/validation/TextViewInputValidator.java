/*
 * Ties one TextView to validators added in order; isValid checks the view's current text and sets
 * or clears its error.
 */
package com.jalbenix.app.quarkifihome.ui.validation;

import android.widget.TextView;

import com.jalbenix.app.quarkifihome.ui.validation.validators.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Input validator bound to a TextView (or subclass such as EditText); the view's current text
 * is checked on each isValid call.
 */
public class TextViewInputValidator<V extends TextView> implements InputValidator {

    private final V input;
    private final List<Validator> validators = new ArrayList<>();

    public TextViewInputValidator(V input) {
        this.input = input;
    }

    @Override
    public InputValidator addValidator(Validator validator) {
        validators.add(validator);
        return this;
    }

    @Override
    public boolean isValid() {
        String text = input.getText().toString();
        for (Validator validator : validators) {
            // Stops at the first rejection, so only that validator's message is shown and later
            // validators do not run.
            if (!validator.validate(text)) {
                input.setError(validator.getValidationMessage());
                return false;
            }
        }
        // Clears any earlier error once all pass; with no validators the input is always valid.
        input.setError(null);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends TextView> T getInput() {
        // T must match the wrapped view's actual class, or the caller's assignment throws
        // ClassCastException.
        return (T) input;
    }
}
