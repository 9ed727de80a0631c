/*
 * Rejects empty strings with a fixed message; a null input throws because length() is called
 * first.
 */
package com.jalbenix.app.quarkifihome.ui.validation.validators;

public class EmptyTextValidator implements Validator {

    @Override
    public boolean validate(String input) {
        return ! (input.length() == 0 || input.equals(""));
    }

    @Override
    public String getValidationMessage() {
        return "Please enter a value";
    }
}
