/*
 * Accepts input no longer than the limit passed to the constructor, inclusive: with 10, a
 * 10-character string passes and an 11-character one fails.
 */
package com.jalbenix.app.quarkifihome.ui.validation.validators;

public class TextMaxLengthValidator implements Validator {

    Integer maxLength = 10;

    public TextMaxLengthValidator(Integer length) {
        maxLength = length;
    }

    @Override
    public String getValidationMessage() {
        return "Should be less than " + maxLength + " characters";
    }

    @Override
    public boolean validate(String input) {
        return  input.length() <= maxLength;
    }
}
