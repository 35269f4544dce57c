/*
 * Carries only a success flag and an error message.
 */
package com.teltalix.pensoutemaqui.customrequests;

public class SetGcmRegIdResponse {

    public boolean Success;
    public String ErrorMessage;
}
