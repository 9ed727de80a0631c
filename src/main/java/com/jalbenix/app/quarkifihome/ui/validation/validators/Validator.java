package com.jalbenix.app.quarkifihome.ui.validation.validators;

/**
 * Validator interface
 */
public interface Validator {

    /**
     * Input validation method
     * @param input string to be validated
     * @return true if valid, false otherwise
     */
    boolean validate(String input);

    /**
     * @return validation message
     */
    String getValidationMessage();
}
