package com.jalbenix.app.quarkifihome.service.rulesvc.util;

// a value can be boolean, string or integer
public enum ValueType {
    /**
     * Tells which of these types the Object inside a Value holds.
     */
    BOOLEAN,
    STRING,
    INTEGER
}
