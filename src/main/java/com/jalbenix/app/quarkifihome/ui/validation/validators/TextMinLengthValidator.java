/*
 * Accepts input strictly longer than the limit passed to the constructor: with 6, a 6-character
 * string fails and a 7-character one passes.
 */
package com.jalbenix.app.quarkifihome.ui.validation.validators;

public class TextMinLengthValidator implements Validator {

    Integer minLength = 6;

    public TextMinLengthValidator(Integer length) {
        minLength = length;
    }

    @Override
    public String getValidationMessage() {
        return "Should be more than " + minLength + " characters";
    }

    @Override
    public boolean validate(String input) {
        return  input.length() > minLength;
    }
}
