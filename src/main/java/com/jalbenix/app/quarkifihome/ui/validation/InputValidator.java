package com.jalbenix.app.quarkifihome.ui.validation;

import android.widget.TextView;

import com.jalbenix.app.quarkifihome.ui.validation.validators.Validator;

/**
 * Validates one input view against the validators added to it, in the order added.
 */
public interface InputValidator {

    /**
     * @return this input validator, so additions can be chained
     */
    InputValidator addValidator(Validator validator);

    /**
     * @return true if every validator accepts the input; otherwise the first failing
     * validator's message is shown on the input
     */
    boolean isValid();

    /**
     * @return the input view, typed as the caller needs it
     */
    <T extends TextView> T getInput();
}
