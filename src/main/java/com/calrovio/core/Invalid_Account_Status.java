/*
 * Marks an invalid account status, handing its id string unchanged to Database_Id_Message.
 */
package com.calrovio.core;

public class Invalid_Account_Status extends Database_Id_Message
{
    public Invalid_Account_Status(String id)
    {
        super(id);
    }
}
