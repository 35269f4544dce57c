/*
 * Carries a success flag, an error message, a numeric code and extra text.
 */
package com.teltalix.pensoutemaqui.customrequests;

public class SecureOperationResponse {
    
    public boolean Success;
    public String ErrorMessage;
    public int ResponseCode;
    public String ResponseExtra;

}
