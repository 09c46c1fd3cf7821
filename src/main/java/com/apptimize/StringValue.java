/*
 * A VariantValue fixed to STRING; getString casts the stored value back to String.
 */
package com.apptimize;

public class StringValue extends VariantValue
{
    public StringValue(String value, boolean isDefault) {
        super(ValueType.STRING, value, isDefault);
    }

    public String getString() {
        return (String) getValue();
    }
}
