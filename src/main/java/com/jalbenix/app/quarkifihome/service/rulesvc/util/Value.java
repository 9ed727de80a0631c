package com.jalbenix.app.quarkifihome.service.rulesvc.util;

/**
 * Holds a value as Object next to its ValueType. Either one can be replaced on its own.
 */
public class Value {
    private ValueType type;

    // depending on the type, cast to either boolean, String or Integer
    private Object value; //boolean, String, int

    public Value(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ValueType getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    // TODO, there should be a check for consistancy between type and value. e.g.) type is integer and the value is string.
    public void setType(ValueType type)  { this.type = type; }
    public void setValue(Object value) { this.value = value; }

    /**
     * Used in log output, for example "[Type:INTEGER, Value:5]".
     */
    public String toString() {
        return "[Type:"+this.type+", Value:"+this.value+"]";
    }
}
