package com.jalbenix.app.quarkifihome.ui.validation.validators;

import java.util.regex.Pattern;

public class TextFormatValidator implements Validator {

    /**
     * Needs at least three characters. First and last must be word characters, and the middle only
     * word characters or spaces.
     */
    Pattern pattern = Pattern.compile("^\\w[\\w ]+\\w$");

    @Override
    public boolean validate(String input) {
        return pattern.matcher(input).matches();
    }

    @Override
    public String getValidationMessage() {
        return "Special characters not allowed";
    }
}
