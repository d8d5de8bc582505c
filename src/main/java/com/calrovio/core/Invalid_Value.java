/*
 * An SOException for an invalid value, with or without a message.
 */
package com.calrovio.core;

public class Invalid_Value extends SOException
{
    public Invalid_Value() {};
    public Invalid_Value(String message) {super(message);};
}
