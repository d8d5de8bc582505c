/*
 * An SOException for an invalid state, with or without a message.
 */
package com.calrovio.core;

public class Invalid_State extends SOException
{
    public Invalid_State() {};
    public Invalid_State(String message) {super(message);};
}
